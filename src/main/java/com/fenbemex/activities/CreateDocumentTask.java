/*
 * Builds the activity's document on the UI thread after LoadBookTask has chosen the reader and
 * MIME type.
 */
package com.fenbemex.activities;

final class CreateDocumentTask implements Runnable {
    private final EBookReaderActivity activity;

    CreateDocumentTask(EBookReaderActivity eBookReaderActivity) {
        this.activity = eBookReaderActivity;
    }

    @Override
    public final void run() {
        String mimeType = this.activity.mimeType;
        // Cleared first, so showMessage(null) runs only when createDocument returns a document and
        // nothing set passwordChecked during that call.
        this.activity.passwordChecked = false;
        this.activity.document = this.activity.reader.createDocument(this.activity.getBaseContext(), mimeType);
        if (this.activity.document != null && !this.activity.passwordChecked) {
            this.activity.showMessage(null);
        }
    }
}
