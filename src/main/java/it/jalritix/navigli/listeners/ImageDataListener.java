/*
 * Receives the outcome of saving or removing an ImageEntity, or an error reported with its
 * relative URL.
 */
package it.jalritix.navigli.listeners;

import it.jalritix.navigli.entities.ImageEntity;

/**
 * This class represents the ImageDataListener.
 *
 */
public interface ImageDataListener {

    void onImageSaved(ImageEntity item);

    void onImageRemoved(ImageEntity item);

    void onError(String relativeUrl, String errorMessage);

}
