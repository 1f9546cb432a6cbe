/*
 * Copies input streams into files on an AsyncTask background thread, one at a time, in the order
 * saveFile was called. Each result goes to its listener in onPostExecute. AsyncTask.execute has to
 * be invoked on the main thread, and onPostExecute runs there as well. That is why
 * pendingOperations and isSaving are used without locks.
 */
package it.jalritix.navigli.services.synchronizers;

import android.os.AsyncTask;
import android.util.Log;

import it.jalritix.navigli.utils.IoUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Each saveFile call queues an operation and, when no task is running, starts a task for the
 * head of the queue. Each finished task starts the next queued one.
 */
public class SequentialFileSaver {
    /**
     * For each saveFile call, exactly one of these methods runs, on the main thread, after both
     * streams have been closed.
     */
    public interface OnOperationEndedListener {
        void onSuccess();
        void onFail();
    }

    private LinkedList<OperationData> pendingOperations;
    /**
     * True while a SaveTask runs. It is cleared only after the listener returns, so a saveFile
     * call made from inside the listener is queued and starts right after.
     */
    private boolean isSaving = false;


    public SequentialFileSaver() {
        pendingOperations = new LinkedList<OperationData>();
    }

    public void saveFile(InputStream stream, String filepath, OnOperationEndedListener onOperationEnded) {
        OperationData newOperation = new OperationData();
        newOperation.filepath = filepath;
        newOperation.stream = stream;
        newOperation.onOperationEnded = onOperationEnded;
        this.pendingOperations.add(newOperation);
        beginSaving();
    }

    private void beginSaving() {
        if(this.pendingOperations.size() == 0 || isSaving)
            return;
        isSaving = true;
        OperationData currentOperation = this.pendingOperations.removeFirst();
        new SaveTask(currentOperation).execute();
    }

    private class OperationData {
        public String filepath;
        public InputStream stream;
        public OnOperationEndedListener onOperationEnded;
    }

    private class SaveTask extends AsyncTask<Void, Void, Void> {
        private static final int BUFFER_SIZE = 8192;

        private OperationData operation;
        private boolean thereWasAnError;

        public SaveTask(OperationData operation) {
            this.operation = operation;
            this.thereWasAnError = false;
        }

        /**
         * The source stream and the file stream are closed in every case, so the caller gives up
         * ownership of the stream it passed in. An IOException while opening or copying marks the
         * task as failed.
         */
        @Override
        protected Void doInBackground(Void... params) {
            FileOutputStream os = null;
            try {
                    try {
                        os = new FileOutputStream(this.operation.filepath);
                        Log.d("SEQ_FILE_SAVER", "saving " + this.operation.filepath);
                        IoUtils.copyStream(this.operation.stream, os, BUFFER_SIZE);
                    } catch (IOException e) {
                        e.printStackTrace();
                        thereWasAnError = true;
                    }
            }
            finally {
                IoUtils.tryClose(this.operation.stream);
                IoUtils.tryClose(os);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if(this.thereWasAnError)
                this.operation.onOperationEnded.onFail();
            else
                this.operation.onOperationEnded.onSuccess();

            // Once the flag is cleared, beginSaving starts the next queued operation, if there is
            // one.
            isSaving = false;
            beginSaving();
        }
    }
}
