/*
 * Extends a chat message with an attached file: its name, content type, size, key, stream id,
 * local file and preview file, plus flags for pending download, preview download and upload.
 * getBody replaces the text with a localized label. The download checks combine the local File
 * objects with the pending flags. loadBitmap decodes either the full file or the preview into a
 * Bitmap. write stores the base message row and then a file row with the same id.
 */
package quatezo.android.datamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.dao.chat.ChatDatabase;
import quatezo.android.datamodel.dao.chat.ChatFileEntity;
import quatezo.android.filecache.InstantMessagingFileCache;

public class ChatMessageFile
        extends ChatMessage
{
    private static final String LOG_TAG = ChatMessageFile.class.getSimpleName();
    private String mFileName;
    /**
     * Holds the size given at construction or copy; getFileSize prefers the length of the local
     * file once it exists.
     */
    private Long mSize;
    private String mKey;
    private String mContentType;
    /**
     * Not set by the constructor; it stays null until setStreamId or copyContent sets it.
     */
    private String mStreamId;
    /**
     * The download and upload flags live in memory only, because write does not store them.
     */
    private boolean mDownloadPending;
    private boolean mPreviewDownloadPending;
    private boolean mUploadPending;
    private File mFile;
    private File mPreviewFile;

    /**
     * The type comes from isGroup (GROUP_FILE or FILE) and replaces the MESSAGE type set by the
     * base constructor. The state still depends on whether the recipient is the logged-in user.
     * Local and preview files start unset, so nothing counts as downloaded yet.
     */
    public ChatMessageFile(String id, String fromJabberId, String toJabberId, String fileName, String contentType, Long size, String key, boolean isGroup) {
        super(id, fromJabberId, toJabberId);

        mFileName = fileName;
        mContentType = contentType;
        mSize = size;
        mKey = key;
        setType(isGroup? Type.GROUP_FILE : Type.FILE);

        mPreviewFile = null;
        mFile = null;
        mDownloadPending = false;
        mPreviewDownloadPending = false;
    }

    @Override
    public String getBody() {
        // Images show only a generic image label, and other files show a file label followed by
        // the file name, both in angle brackets. The stored body text is not used.
        if (isImage()) {
            return "<" + MobileClientApp.getInstance().getString(R.string.chat_message_image) + ">";
        } else {
            return "<" + MobileClientApp.getInstance().getString(R.string.chat_message_file) +" " + getFileName() + ">";
        }
    }

    public String getFileName() {
        return mFileName;
    }

    public Long getFileSize() {
        // For example, a message created with size 1000 whose downloaded file is 1024 bytes
        // reports 1024.
        if (mFile != null && mFile.exists()) {
            return mFile.length();
        }
        return mSize;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void setStreamId(String streamId) {
        this.mStreamId = streamId;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public void setPreviewFile(File file) {
        mPreviewFile = file;
    }

    public void setFile(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }


    public String getContentType() {
        return mContentType;
    }

    public boolean isFileDownloaded() {
        // Counts as downloaded only when the file exists on disk and no download is marked
        // pending, so a file still being written with the flag set is not treated as ready.
        return mFile != null && mFile.exists() && !mDownloadPending;
    }

    public boolean isPreviewDownloaded() {
        return mPreviewFile != null && mPreviewFile.exists() && !mPreviewDownloadPending;
    }

    public boolean isImage() {
        // An exact, case-sensitive match against three image types. A null or any other content
        // type gives false, so getBody labels such attachments as plain files.
        List<String> imageContentTypes = Arrays.asList("image/jpeg", "image/png", "image/gif");
        return imageContentTypes.contains(mContentType);
    }

    public boolean isVideo() {
        // Only the exact type video/mp4 counts as video.
        List<String> videoContentTypes = Arrays.asList("video/mp4");
        return videoContentTypes.contains(mContentType);
    }

    public void setDownloadPending(boolean value) {
        mDownloadPending = value;
    }

    public boolean isDownloadPending() {
        return mDownloadPending;
    }

    public void setPreviewDownloadPending(boolean value) {
        mPreviewDownloadPending = value;
    }

    public boolean isPreviewDownloadPending() {
        return mPreviewDownloadPending;
    }

    public boolean isUploadPending() {
        return mUploadPending;
    }

    public void setUploadPending(boolean status) {
        mUploadPending = status;
    }


    public Bitmap getPreviewBitmap(InstantMessagingFileCache instantMessagingFileCache) {
        return loadBitmap(mPreviewFile);
    }

    public File getPreviewFile() {
        return mPreviewFile;
    }

    public boolean hasPreview() {
        return mPreviewFile != null;
    }

    public Bitmap getBitmap(InstantMessagingFileCache instantMessagingFileCache) {
        return loadBitmap(mFile);
    }

    /**
     * Returns null when the file is missing or cannot be opened, and BitmapFactory.decodeStream
     * also returns null for data it cannot decode. The stream is closed after decoding, and a
     * close failure is only logged.
     */
    private Bitmap loadBitmap(File file) {

        if (!file.exists()) {
            return null;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            ClientLog.e(LOG_TAG, "loadBitmap: file not found " + file.getAbsolutePath());
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

        try {
            inputStream.close();
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "loadBitmap: exception on close: " + e.getMessage());
        }

        return bitmap;
    }

    @Override
    public String toString() {
        return "filename=" + mFileName + " size=" + mSize + " type=" + mContentType + " p-pending=" + mPreviewDownloadPending + " f-pending=" + mDownloadPending + " u-pending=" + mUploadPending;
    }

    @Override
    protected void copyContent(ChatMessage chatMessage) {
        // The cast requires a ChatMessageFile. The size is taken through getFileSize, so the
        // source's local file length, when present, becomes this message's stored size.
        ChatMessageFile chatMessageFile = (ChatMessageFile)chatMessage;
        super.copyContent(chatMessageFile);

        mPreviewFile = chatMessageFile.getPreviewFile();
        mContentType = chatMessageFile.getContentType();
        mFile = chatMessageFile.getFile();
        mFileName = chatMessageFile.getFileName();
        mDownloadPending = chatMessageFile.mDownloadPending;
        mPreviewDownloadPending = chatMessageFile.mPreviewDownloadPending;
        mUploadPending = chatMessageFile.mUploadPending;
        mKey = chatMessageFile.getKey();
        mSize = chatMessageFile.getFileSize();
        mStreamId = chatMessageFile.getStreamId();
    }

    @Override
    public void write() {
        // The base row is written first, then the file row keyed by the same id. Like the base
        // write, nothing is written when the database is null or closed.
        super.write();

        ChatDatabase db = Data.getChatDatabase();
        if (db == null || !db.isOpen()) {
            return;
        }
        // The row stores id, name, key, content type, stored size and whether a preview file is
        // set. The preview file itself, the stream id and the pending flags are not stored.
        ChatFileEntity chatFileEntity = new ChatFileEntity(this.mId, this.mFileName, this.mKey,
                this.mContentType, this.mSize, this.hasPreview());
        db.chatFileDao().insert(chatFileEntity);
    }
}
