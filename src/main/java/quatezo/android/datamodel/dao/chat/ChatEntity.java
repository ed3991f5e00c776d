/*
 * Maps one row of the ChatEntity table, keyed by a jabberId string, holding two read-confirmation
 * times, a notification-dismissed time and a pinned flag. The id may contain a '/', and the last
 * three methods split it at the first slash into a chat part and a member part.
 */
package quatezo.android.datamodel.dao.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity
public class ChatEntity {
  @NonNull
  @PrimaryKey()
  private String jabberId;

  @ColumnInfo( name="lastreadconfirmationsent")
  private Date lastReadConfirmationSent = new Date(0);

  @ColumnInfo(name="lastreadconfirmationreceived")
  private Date lastReadConfirmationReceived = new Date(0);

  @ColumnInfo(name="notificationdismissed")
  private Date notificationDismissed = new Date(0);

  @ColumnInfo(name="ispinned")
  private boolean isPinned = false;

  /**
   * The empty id keeps the non-null primary key satisfied until setJabberId is called.
   */
  public ChatEntity() {
    this.jabberId = "";
  }

  public ChatEntity(String _jabberId) {
    this.jabberId = _jabberId;
  }

  public String getJabberId() {
    return jabberId;
  }
  public void setJabberId(String value) {
    this.jabberId = value;
  }

  public boolean isPinned() {
    return isPinned;
  }
  public void setPinned(boolean value) {
    this.isPinned = value;
  }

  public Date getLastReadConfirmationSent() {
    return lastReadConfirmationSent;
  }
  public void setLastReadConfirmationSent(Date value) {
    this.lastReadConfirmationSent = value;
  }

  public Date getLastReadConfirmationReceived() { return lastReadConfirmationReceived; }
  public void setLastReadConfirmationReceived(Date value) { this.lastReadConfirmationReceived = value; }

  public Date getNotificationDismissed() {
    return notificationDismissed;
  }
  public void setNotificationDismissed(Date value) { this.notificationDismissed = value; }

  /**
   * Example: "room/alice" gives getChatJabberId "room" and getChatRoomMemberNode "alice". "a/b/c"
   * splits at the first slash into "a" and "b/c". With no slash, including an empty id, both
   * methods return the whole id.
   */
  public boolean isGroupMember() {
    return this.jabberId.indexOf('/') != -1;
  }

  public String getChatJabberId() {
    if(isGroupMember()) {
      return this.jabberId.substring(0, this.jabberId.indexOf('/'));
    } else {
      return this.jabberId;
    }
  }

  public String getChatRoomMemberNode() {
    if(isGroupMember()) {
      return this.jabberId.substring(this.jabberId.indexOf('/') + 1, this.jabberId.length());
    } else {
      return this.jabberId;
    }
  }
}
