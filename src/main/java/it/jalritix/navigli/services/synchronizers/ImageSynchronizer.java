/*
 * Keeps two per-user queues of image work: uploads of locally saved images and deletions of server
 * images. It stores both as JSON in preferences and sends them one request at a time. addImage
 * writes the stream to disk through a SequentialFileSaver and queues the item only after the save
 * succeeds. removeRemoteImage queues a deletion and tries to sync at once. beginSynchronize serves
 * pending deletions before uploads and sets isAlreadyUploading, so only one request is
 * outstanding; each success callback clears that flag, saves state and calls beginSynchronize
 * again for the next item. Items leave their queue before the request is sent, so failure
 * callbacks put them back.
 */
package it.jalritix.navigli.services.synchronizers;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import it.jalritix.navigli.http.AsyncRestClient;
import it.jalritix.navigli.listeners.ImageSynchronizerListener;
import it.jalritix.navigli.listeners.NavigliResponseListener;
import it.jalritix.navigli.listeners.NavigliServiceListener;
import it.jalritix.navigli.services.Preferences;
import it.jalritix.navigli.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageSynchronizer {
    private static final String TAG = "IMAGE_SYNCH";

    /**
     * Preference keys under which saveState writes, and loadState reads, a JSON object mapping
     * each user id to an array of that user's queued items.
     */
    private static final String ADDED_IMAGES_PREFERENCE_NAME = "ImageSynchronizer.addedData";
    private static final String REMOVED_IMAGES_PREFERENCE_NAME= "ImageSynchronizer.removedData";

    private Context context;
    private ImageSynchronizerListener imageSynchronizerListener;
    /**
     * Per-user queues of server-side deletions. A user key is dropped as soon as its list empties,
     * so a non-empty map always means a deletion is pending.
     */
    private Map<String, LinkedList<RemoveImageItem>> removedImageItems;
    /**
     * Per-user upload queues. Each list holds at most one item per image name, because
     * addToImageItems replaces any entry with the same name.
     */
    private Map<String, LinkedList<ImageItem>> imageItems;
    /**
     * Directory prefix for saved images. The constructor makes sure it ends in the path separator,
     * so image names can be appended directly.
     */
    private String baseImagePath = "";
    private SequentialFileSaver imageSaver;
    /**
     * Listener whose onError does nothing; it is passed along with every post and delete request.
     */
    private NavigliServiceListener serviceListener = new NavigliServiceListener() {
        @Override
        public void onError(String relativeUrl, JSONObject response) {

        }
    };
    /**
     * The upload in flight and its user. They are set in beginSynchronize and cleared by reset,
     * and removeLocalImage reads them so it cannot drop an item that is being sent.
     */
    private ImageItem outgoingImageItem = null;
    private String outgoingUserId = null;
    /**
     * Set when a request starts and cleared by reset in a response callback. While it is set,
     * beginSynchronize returns early, which keeps requests strictly sequential.
     */
    private boolean isAlreadyUploading = false;


    /**
     * Restores the persisted queues at the end, so queued work survives a restart. It does not
     * start syncing; that waits for a beginSynchronize call.
     */
    public ImageSynchronizer(Context context, String baseImagePath) {
        this.context = context;
        // For example, "/sdcard/pics" becomes "/sdcard/pics/", while a path already ending in the
        // separator is kept as is.
        this.baseImagePath = !baseImagePath.endsWith(File.separator) ?
                baseImagePath + File.separator :
                baseImagePath;
        removedImageItems = new HashMap<String, LinkedList<RemoveImageItem>>();
        imageItems = new HashMap<String, LinkedList<ImageItem>>();
        imageSaver = new SequentialFileSaver();

        loadState();
    }

    /**
     * If the user's queue already holds a same-named image with a newer modification time, nothing
     * is saved. Otherwise the file is written asynchronously, and OnImageSaved queues and persists
     * the item once the write succeeds. This method does not start an upload itself.
     */
    public void addImage(String userId, InputStream imageStream, ImageItem imageData) {
        if(!thereIsABetterImageThan(userId, imageData)) {
            String filepath = baseImagePath + imageData.getImageName();
            Log.d(TAG, "Saving added image to: " + filepath);
            imageSaver.saveFile(imageStream, filepath, new OnImageSaved(userId, imageData));
        }
    }

    public void setImageSynchronizerListener(ImageSynchronizerListener listener) {
        this.imageSynchronizerListener = listener;
    }

    /**
     * Removes the queued upload that matches both poi id and image name. Returns false when that
     * exact image is being uploaded right now or the user has no queue. Otherwise it persists the
     * queues and returns true, whether or not an entry matched.
     */
    public boolean removeLocalImage(String userId, String poiId, String localImageName) {
        if(isRequestAlreadyBeingSent(userId, poiId, localImageName))
            return false;
        if(!imageItems.containsKey(userId))
            return false;

        LinkedList<ImageItem> items = imageItems.get(userId);
        for(int i = 0; i < items.size(); i++) {
            ImageItem currentItem = items.get(i);
            if(currentItem.getPoiId().equals(poiId) && currentItem.getImageName().equals(localImageName)) {
                items.remove(i);
                // As in beginSynchronize, a user whose list is empty is dropped.
                if(items.size() == 0)
                    imageItems.remove(userId);
                break;
            }
        }
        saveState();

        return true;
    }

    public void removeRemoteImage(String userId, String poiId, String imageId) {
        // A duplicate poi/image pair is ignored. State is saved before the sync attempt, so the
        // deletion is kept even when there is no connection now.
        addToRemoveImageItems(userId, new RemoveImageItem(poiId, imageId));
        saveState();
        beginSynchronize();
    }

    /**
     * Does nothing while offline or while a request is pending. Deletions take priority; only when
     * none are queued does it take the first item of the first user in HashMap iteration order,
     * which is not insertion order. The item is taken out of its queue before sending and held in
     * outgoingImageItem and outgoingUserId until a callback resets them.
     */
    public void beginSynchronize() {
        if(!Utils.isCurrentlyConnected(context) || isAlreadyUploading)
            return;

        if(removedImageItems.size() != 0) {
            isAlreadyUploading = true;
            synchronizeRemovedItem();
        }
        else if(imageItems.keySet().size() != 0){
            isAlreadyUploading = true;
            String userId = imageItems.keySet().iterator().next();
            outgoingUserId = userId;
            ImageItem data = imageItems.get(userId).removeFirst();
            outgoingImageItem = data;
            if(imageItems.get(userId).size() == 0)
                imageItems.remove(userId);
            // Example: poi "12", user "u1", image "a.jpg" and type "jpg" give
            // "Pois/12/Pictures?user_id=u1&image_name=a.jpg&image_type=jpg".
            String urlFormat = "%s/%s/Pictures?user_id=%s&image_name=%s&image_type=%s";
            String requestUrl = String.format(urlFormat, "Pois", data.getPoiId(), userId, data.getImageName(), data.getImageType());
            String filePath = baseImagePath + data.getImageName();
            Log.d(TAG, "Sending to client: " + filePath + " userId: " + userId);

            // The path of the saved file is passed to post. Removing the item from the queue is
            // not persisted here; it is persisted only in the success callback.
            AsyncRestClient.post(context, requestUrl, filePath, new ResponseListener(userId, data.getPoiId(), data), serviceListener);
        }
    }

    /**
     * Runs only from beginSynchronize, when removedImageItems is non-empty, so iterator().next()
     * always has a key. It pops one user's first deletion and sends a delete for
     * Pois/{poiId}/Pictures/{imageId}. outgoingImageItem stays null, so deletions never block
     * removeLocalImage.
     */
    private void synchronizeRemovedItem() {
        String userId = removedImageItems.keySet().iterator().next();
        RemoveImageItem data = removedImageItems.get(userId).removeFirst();
        if(removedImageItems.get(userId).size() == 0)
            removedImageItems.remove(userId);
        String urlFormat = "%s/%s/Pictures/%s";
        String url = String.format(urlFormat, "Pois", data.getPoiId(), data.getImageId());
        AsyncRestClient.delete(url, new RemovedResponseListener(userId, data), serviceListener);
    }

    /**
     * Clears the in-flight markers. Every response callback calls it first, so a later
     * beginSynchronize can start another request.
     */
    private void reset() {
        isAlreadyUploading = false;
        outgoingImageItem = null;
        outgoingUserId = null;
    }

    /**
     * Checks only the first queued item with the same name. It returns true only when both items
     * have a modification time and the queued one is strictly newer. For example, queued 200
     * against incoming 150 gives true and the save is skipped; equal times give false, so the
     * incoming image is saved.
     */
    private boolean thereIsABetterImageThan(String userId, ImageItem imageData) {
        if(!imageItems.containsKey(userId))
            return false;

        for(ImageItem otherImageData : imageItems.get(userId)) {
            if(    otherImageData.getImageName().equals(imageData.getImageName()) &&
                   otherImageData.hasLastModification() &&
                   imageData.hasLastModification()) {
                return otherImageData.getLastModification() > imageData.getLastModification();
            }
        }

        return false;
    }

    /**
     * Rebuilds the user's list without any entry of the same image name, then appends the new
     * item. A re-added image therefore moves to the back of the upload order. Matching is by name
     * only; the poi id is not compared.
     */
    private void addToImageItems(String userId, ImageItem newItem) {
        if(!imageItems.containsKey(userId))
            imageItems.put(userId, new LinkedList<ImageItem>());
        LinkedList<ImageItem> oldList = imageItems.get(userId);
        LinkedList<ImageItem> newList = new LinkedList<ImageItem>();
        for(ImageItem item : oldList) {
            if(!item.getImageName().equals(newItem.getImageName()))
                newList.add(item);
        }
        newList.add(newItem);
        this.imageItems.put(userId, newList);
    }

    /**
     * Unlike uploads, an existing entry with the same poi id and image id is kept and the new one
     * is discarded, so repeated deletions of one image queue a single request.
     */
    private void addToRemoveImageItems(String userId, RemoveImageItem item) {
        if(!removedImageItems.containsKey(userId))
            removedImageItems.put(userId, new LinkedList<RemoveImageItem>());

        LinkedList<RemoveImageItem> removedItems = removedImageItems.get(userId);
        for(RemoveImageItem oldItem : removedItems) {
            if(oldItem.getPoiId().equals(item.getPoiId()) && oldItem.getImageId().equals(item.getImageId()))
                return;
        }
        removedItems.add(item);
    }

    /**
     * True only when an upload is in flight for the same user, image name and poi id.
     */
    private boolean isRequestAlreadyBeingSent(String userId, String poiId, String localImageName) {
        return  outgoingImageItem != null &&
                outgoingUserId != null &&
                userId.equals(outgoingUserId) &&
                outgoingImageItem.getImageName().equals(localImageName) &&
                outgoingImageItem.getPoiId().equals(poiId);
    }

    /**
     * Serialises each map as an object of user id to an array of item JSON and overwrites both
     * preference values. An empty map is stored as "{}".
     */
    private void saveState() {
        JSONObject addedImagesJson = new JSONObject();
        for(String userId : imageItems.keySet()) {
            JSONArray operations = new JSONArray();
            for(ImageItem item : imageItems.get(userId))
                operations.put(item.toJSON());
            // If put throws, only that user's entry is lost; the remaining users are still
            // written.
            try {
				addedImagesJson.put(userId, operations);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        Preferences.getCurrent().set(ADDED_IMAGES_PREFERENCE_NAME, addedImagesJson.toString());

        JSONObject  removedImagesJson = new JSONObject();
        for(String userId : removedImageItems.keySet()) {
            JSONArray operations = new JSONArray();
            for(RemoveImageItem item : removedImageItems.get(userId)) {
                operations.put(item.toJSON());
            }
            try {
				removedImagesJson.put(userId, operations);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        Preferences.getCurrent().set(REMOVED_IMAGES_PREFERENCE_NAME, removedImagesJson.toString());
    }

    /**
     * Restores items through addToImageItems and addToRemoveImageItems, so restored data follows
     * the same de-duplication rules. A JSONException stops reading that preference, but items
     * restored before it stay in the maps, and the second preference is still read.
     */
    private void loadState() {
        String stringJson = Preferences.getCurrent().getString(ADDED_IMAGES_PREFERENCE_NAME);

        if(!Utils.isNullOrEmpty(stringJson)) {
            try {
                JSONObject json = new JSONObject(stringJson);
                Iterator keys = json.keys();
                while(keys.hasNext()) {
                    String key = keys.next().toString();
                    JSONArray items = json.getJSONArray(key);
                    for(int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        addToImageItems(key, ImageItem.fromJson(item));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error while loading the image synchronizer.");
                e.printStackTrace();
            }


        }

        stringJson = Preferences.getCurrent().getString(REMOVED_IMAGES_PREFERENCE_NAME);

        if(!Utils.isNullOrEmpty(stringJson)) {
            try {
                JSONObject json = new JSONObject(stringJson);
                Iterator keys = json.keys();
                while(keys.hasNext()) {
                    String key = keys.next().toString();
                    JSONArray items = json.getJSONArray(key);
                    for(int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        addToRemoveImageItems(key, RemoveImageItem.fromJSON(item));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error while loading the image synchronizer.");
                e.printStackTrace();
            }

        }
    }

    /**
     * Completion callback for one disk write. The item becomes a queued upload only here, after
     * the file has been written.
     */
    private class OnImageSaved implements SequentialFileSaver.OnOperationEndedListener {
        private String userId;
        private ImageItem data;

        private OnImageSaved(String userId, ImageItem data) {
            this.userId = userId;
            this.data = data;
        }

        @Override
        public void onSuccess() {
            Log.d(TAG, "Save successfull of: " + data.getImageName());
            addToImageItems(userId, data);
            saveState();
            // There is no null check here, so setImageSynchronizerListener has to be called before
            // any save completes.
            imageSynchronizerListener.onSavedLocally(data.getPoiId(), userId, data.getLanguage(), data.getImageName());
        }

        @Override
        public void onFail() {
            imageSynchronizerListener.onError("Failed to save the image", "");
        }
    }

    /**
     * Handles the outcome of one upload. On server error the item is dropped without requeueing.
     * onFailure puts it back at the end of its user's queue. Only onSuccess moves on to the next
     * request.
     */
    private class ResponseListener implements NavigliResponseListener {
        private String poiId;
        private String userId;
        private ImageItem data;

        public ResponseListener(String userId, String poiId, ImageItem data) {
            this.poiId = poiId;
            this.userId = userId;
            this.data = data;
        }

        @Override
        public void onSuccess(String relativeUrl, RequestParams params,
                              String lang, String userId,
                              JSONObject response, NavigliServiceListener serviceListener) {
            // reset has to run before beginSynchronize, or isAlreadyUploading would make that call
            // return without sending. saveState persists the queue now that the sent item is out
            // of it.
            reset();
            saveState();
            Log.d(TAG, "on success poi id: " + poiId + " response: " + response);
            if(imageSynchronizerListener != null)
                imageSynchronizerListener.onAddedRemotely(poiId, this.userId,
                        data.getLanguage(), data.getImageName(), response);
            beginSynchronize();
        }

        @Override
        public void onError(String relativeUrl, RequestParams params,
                            String lang, String userId, JSONObject response,
                            NavigliServiceListener serviceListener) {
            reset();
            if(imageSynchronizerListener != null)
                imageSynchronizerListener.onError("Server error", "");
        }

        @Override
        public void onFailure(String relativeUrl, RequestParams params,
                              String lang, String userId, JSONObject response,
                              NavigliServiceListener serviceListener) {
            reset();
            // this.userId is the synchronizer's user key, because the callback's userId parameter
            // shadows it. The item is requeued in memory only, and no new request is started here.
            addToImageItems(this.userId, data);
        }
    }

    /**
     * Handles a deletion the same way ResponseListener handles an upload. Success persists and
     * continues, a server error drops the deletion, and failure requeues it unless an equal
     * poi/image pair is already queued.
     */
    private class RemovedResponseListener implements NavigliResponseListener {
        private String userId;
        private RemoveImageItem data;

        public RemovedResponseListener(String userId, RemoveImageItem data) {
            this.userId = userId;
            this.data = data;
        }

        @Override
        public void onSuccess(String relativeUrl, RequestParams params,
                              String lang, String userId,
                              JSONObject response, NavigliServiceListener serviceListener) {
            reset();
            saveState();
            Log.d(TAG, "Image removed from server successfully id:" + data.getImageId());
            beginSynchronize();
        }

        @Override
        public void onError(String relativeUrl, RequestParams params,
                            String lang, String userId,
                            JSONObject response, NavigliServiceListener serviceListener) {
            reset();
            if(imageSynchronizerListener != null)
                imageSynchronizerListener.onError("Server error", "");
        }

        @Override
        public void onFailure(String relativeUrl, RequestParams params,
                              String lang, String userId,
                              JSONObject response, NavigliServiceListener serviceListener) {
            reset();
            addToRemoveImageItems(this.userId, data);
        }
    }
}
