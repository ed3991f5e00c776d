/*
 * Holds one entry of a message list of faxes, voicemails and call recordings, translating between
 * the server's type and flag strings and the local enums. The type is fixed by the constructor and
 * drives the rest. It selects the icon and label resources, picks the store that locates the
 * downloaded file by message id, and gates the fax-only PDF work. When the stored page count is
 * not positive, page counts and thumbnails are read from the downloaded file with Android's
 * PdfRenderer. A message owned by another user id can be labelled with that user's call queue
 * name.
 */
package quatezo.android.datamodel;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import quatezo.android.app.ClientLog;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;

/**
 * Handles an entry from the ums list
 *
 */
public class UmsMessage {
    private static final String LOG_TAG = UmsMessage.class.getSimpleName();

    /**
     * UNKNOWN is what setFlag(String) stores for any server value other than the three known ones.
     */
    public enum MessageFlag {
        UNKNOWN,
        NEW,
        SEEN,
        DELETED
    }

    /**
     * SMS has no server string here: getTypeFromString never returns it, and getTypeAsString,
     * getDrawableId, getLocalizedTypeStringId and getFile all take their default branch for it.
     */
    public enum MessageType {
        UNKNOWN,
        FAX,
        RECORDING,
        VOICEMAIL,
        SMS
    }

    /**
     * id of the message in the database
     */
    private int mId = 0;

    /**
     * Assigned only in the constructor and never changed afterwards; mFlag, by contrast, stays
     * null until one of the setFlag variants runs.
     */
    private MessageType mType;

    /**
     * is message incoming or outgoing
     */
    private boolean mIsIncoming;

    /**
     * message flag
     */
    private MessageFlag mFlag;

    /**
     * messageId as passsed from UMS list
     */
    private String mMessageId = "";

    /**
     * date and time the message was created on
     */
    private Long mCreatedOn;

    /**
     * name of the peer which left the message
     */
    private String mPeerName;

    /**
     * uri of the peer which left the message
     */
    private String mPeerUri;

    /**
     * duration for audio messages
     */
    private int mDuration;

    /**
     * number of pages for faxes
     */
    private int mPages;

    /**
     * content uri of the message
     */
    private String mContentUri;

    /**
     * userId the message belongs to
      */
    private String mUserId = "";

    /**
     * this constructor should init all mandatory attributes
     */
    public UmsMessage(MessageType messageType) {
        // An UNKNOWN type is logged but still stored, so the object is built and later type-based
        // lookups fall to their default branches.
        if (messageType == MessageType.UNKNOWN) {
            ClientLog.e(LOG_TAG, "UmsMessage unknown type");
        }
        mType = messageType;
    }

    // ----- simple getter / setter ---------------------------------------------------

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }

    public String getMessageId() { return mMessageId; }
    public void setMessageId(String messageId) { mMessageId = messageId; }

    public boolean isVoicemail() { return mType == MessageType.VOICEMAIL; }
    public boolean isRecording() { return mType == MessageType.RECORDING; }
    public boolean isFax() { return mType == MessageType.FAX; }
    public MessageType getType() { return mType; }

    /**
     * Inverse of getTypeFromString for the three server types: VOICEMAIL gives "VOICE_MAIL", FAX
     * gives "FAX_MAIL", RECORDING gives "RECORDED_CALL", and feeding any of these back returns the
     * same enum.
     */
    public String getTypeAsString() {
        switch (mType) {
            case VOICEMAIL:
                return "VOICE_MAIL";
            case FAX:
                return "FAX_MAIL";
            case RECORDING:
                return "RECORDED_CALL";
            default:
                ClientLog.w(LOG_TAG, "getTypeAsString: unknown type " + mType);
                return "UNKNOWN";
        }
    }

    /**
     * serverValue must not be null, since equals is called on it; matching is exact and
     * case-sensitive, so "fax_mail" yields UNKNOWN.
     */
    public static MessageType getTypeFromString(String serverValue) {
        MessageType type;

        if (serverValue.equals("RECORDED_CALL")) {
            type = MessageType.RECORDING;
        } else if (serverValue.equals("FAX_MAIL")) {
            type = MessageType.FAX;
        } else if (serverValue.equals("VOICE_MAIL")){
            type = MessageType.VOICEMAIL;
        } else {
            type = MessageType.UNKNOWN;
        }
        return type;
    }

    public MessageFlag getFlag() { return mFlag; }
    /**
     * A flag must have been set first: mFlag starts null, and a switch on a null enum throws
     * NullPointerException.
     */
    public String getFlagAsString() {
        switch(mFlag) {
            case NEW:
                return "NEW";
            case SEEN:
                return "SEEN";
            case DELETED:
                return "DELETED";
            default:
                ClientLog.e(LOG_TAG, "getFlagAsString: unknown flag " + mFlag);
                return "UNKNOWN";
        }
    }
    /**
     * Exact, case-sensitive match; any other string is logged and stored as UNKNOWN, and a null
     * argument throws because equals is called on it.
     */
    public void setFlag(String serverValue) {
        if (serverValue.equals("SEEN")) {
            mFlag = MessageFlag.SEEN;
        } else if (serverValue.equals("NEW")) {
            mFlag = MessageFlag.NEW;
        } else if (serverValue.equals("DELETED")) {
            mFlag = MessageFlag.DELETED;
        } else {
            ClientLog.w(LOG_TAG, "setFlag: unknown serverValue=" + serverValue);
            mFlag = MessageFlag.UNKNOWN;
        }
    }
    public void setFlag(MessageFlag flag) {
        mFlag = flag;
    }
    public boolean isSeen() { return mFlag == MessageFlag.SEEN; }
    /**
     * Only changes the local flag field.
     */
    public void setIsSeen() { mFlag = MessageFlag.SEEN; }

    public Long getCreatedOn() { return mCreatedOn; }
    public void setCreatedOn(Long createdOn) { mCreatedOn = createdOn; }

    public String getPeerName() { return mPeerName; }
    public void setPeerName(String peerName) { mPeerName = peerName; }

    public String getPeerUri() { return mPeerUri; }
    public void setPeerUri(String peerUri) { mPeerUri = peerUri; }

    public String getContentUri() { return mContentUri; }
    public void setContentUri(String contentUri) { mContentUri = contentUri; }

    public boolean isIncoming() {return mIsIncoming; }
    public void setIsIncoming(boolean isIncoming) { mIsIncoming = isIncoming; }

    public int getDuration() { return mDuration; }
    public void setDuration(int duration) {
        mDuration = duration;
    }

    /**
     * The count from setPages wins when positive; only when it is zero or less and a fax file is
     * on disk is the PDF opened. A voicemail with no stored count returns 0.
     */
    public int getPages() {
        if (mPages > 0) {
            return mPages;
        }
        if (isFax() && isDownloaded()) {
            return getPagesFromFile();
        }
        return 0;
    }
    public void setPages(int pages) { mPages = pages; }

    // userId
    public void setUserId(String userId) {mUserId = userId; }
    public String getUserId() { return mUserId; }


    // ----- more complex getter / setter ---------------------------------------------------

    public int getDrawableId() {
        // Types without an entry are logged and get the unknown-call icon;
        // getLocalizedTypeStringId below dispatches the same way for the label.
        switch (mType) {
            case FAX:
                return R.drawable.ic_more_fax;
            case VOICEMAIL:
                return R.drawable.vm;
            case RECORDING:
                return R.drawable.recording;
            default:
                ClientLog.e(LOG_TAG, "getDrawableId: unknown message type " + mType);
                return R.drawable.sym_call_unknown;
        }
    }

    public int getLocalizedTypeStringId() {
        switch (mType) {
            case FAX:
                return R.string.home_tab_fax;
            case VOICEMAIL:
                return R.string.home_tab_voicemail;
            case RECORDING:
                return R.string.recording;
            default:
                ClientLog.e(LOG_TAG, "getLocalizedTypeStringId: unknown message type " + mType);
                return R.string.calllog_unknown;
        }
    }

    /**
     * Each type's store is asked for the file by mMessageId, so the message id must be set before
     * the file can be found; SMS and UNKNOWN return null.
     */
    public File getFile() {
        switch (mType) {
            case VOICEMAIL:
                return Data.getVoicemailStore().getFile(mMessageId);
            case RECORDING:
                return Data.getRecordingStore().getFile(mMessageId);
            case FAX:
                return Data.getFaxStore().getFile(mMessageId);
            default:
                ClientLog.e(LOG_TAG, "getFile for unknown type " + mType);
                return null;
        }
    }

    /**
     * Also false when getFile returns null, so callers need no null check; a directory at that
     * path does not count as downloaded.
     */
    public boolean isDownloaded() {
        File f = getFile();

        return (f !=null && f.exists() && f.isFile());
    }

    /**
     * Gives a name only when the message's user id is non-empty, differs from the logged-in user's
     * id and has a registered call queue; otherwise it returns "".
     */
    public String getCallQueueName() {
        if (!mUserId.isEmpty() && !mUserId.equals(UserInfo.getUserId())) {
            CallQueue queue = Data.getCallQueues().getByUserId(mUserId);
            if (queue != null) {
                return queue.getName();
            }
        }
        return "";
    }

    public Bitmap getFaxThumbnail() {
        return getFaxThumbnail(0);
    }
    /**
     * page is zero-based. Returns null for non-fax messages, below Lollipop where PdfRenderer does
     * not exist, when the file is missing, or on an I/O error.
     */
    public Bitmap getFaxThumbnail(int page) {
        if (!isFax()) {
            ClientLog.e(LOG_TAG, "getFaxThumbnail for none fax " + getTypeAsString());
            return null;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        if (!getFile().exists()) {
            return null;
        }

        try {
            ParcelFileDescriptor parcel = ParcelFileDescriptor.open(getFile(),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(parcel);
            // The bitmap is created before the page check, so a page index past the end returns a
            // blank 140x200 bitmap rather than null.
            Bitmap bmp = Bitmap.createBitmap(140, 200, Bitmap.Config.ARGB_8888);

            if (renderer.getPageCount() > page) {
                PdfRenderer.Page openPage = renderer.openPage(page);
                // With a null clip and a null transform the page is scaled to fill the whole
                // 140x200 bitmap.
                openPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The page is closed before the renderer, because PdfRenderer keeps only one page
                // open at a time.
                openPage.close();
            }
            renderer.close();
            return bmp;
        } catch (FileNotFoundException e) {
            ClientLog.e(LOG_TAG, "getFaxThumbnail: file not found");
            return null;
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "getFaxThumbnail: IO exception");
            return null;
        }
    }
    /**
     * calculate number of pages from underlying file
     * @return number of pages
     */
    private int getPagesFromFile() {
        // Below Lollipop PdfRenderer is unavailable, so one page is assumed without reading the
        // file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 1;
        }

        // 1 is also the result when opening or reading the file fails, since both catch blocks
        // only log.
        int pages = 1;

        try {
            ParcelFileDescriptor parcel = ParcelFileDescriptor.open(getFile(),
                    ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(parcel);
            pages = renderer.getPageCount();
            renderer.close();
        } catch (FileNotFoundException e) {
            ClientLog.e(LOG_TAG, "getFaxThumbnail: file not found");
        } catch (IOException e) {
            ClientLog.e(LOG_TAG, "getFaxThumbnail: IO exception");
        }
        return pages;
    }
}
