/*
 * Carries one upload id string in a public mutable field.
 */
package io.quarafen.quarafen.events;

public class UploadComplete {
    public String uploadId;

    public UploadComplete(String uploadId) {
        this.uploadId = uploadId;
    }
}
