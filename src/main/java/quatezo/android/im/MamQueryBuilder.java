/*
 * Builds and runs message archive (MAM) queries through Smack's MamManager. Fluent setters collect
 * the filters: max, start, end, withJid, free text and file transfer. Each call stores its result
 * in result, which pageNext pages on from and isComplete inspects, so query or queryMostRecent has
 * to run first. When withJid is null, a server-specific field asks the archive to include
 * group-chat messages. Errors are logged: query and queryMostRecent then set result to null, while
 * pageNext and pagePrevious keep the previous result.
 */
package quatezo.android.im;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quatezo.android.app.ClientLog;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.Jid;

public class MamQueryBuilder {

  private String LOG_TAG = "MamQueryBuilder";


  /**
   * The last page fetched. Paging and isComplete depend on it.
   */
  private MamManager.MamQueryResult result;
  private MamManager mam;

  // default get 100 entries
  private Integer max  = 100;
  private Date start;
  private Date end;
  private Jid withJid;
  private String freeTextSearch;
  private Boolean fileTransfer;

  public MamQueryBuilder(MamManager mam) {
    this.mam = mam;
  }

  /**
   * Returns null if queryArchive throws, as queryMostRecent does.
   */
  public MamManager.MamQueryResult query(){
    List<FormField> additionalFields = null;
    // A free-text value made only of spaces is ignored. A non-blank value is sent untrimmed.
    if (freeTextSearch != null && !freeTextSearch.trim().isEmpty()) {
      additionalFields = new ArrayList<>();
      FormField freeTextSearchItem = new FormField("urn:teles:im:mam:free-text-search");
      freeTextSearchItem.addValue(freeTextSearch);
      additionalFields.add(freeTextSearchItem);
    }
    // Null means no file-transfer filter. Otherwise the Boolean is sent as "true" or "false".
    if (fileTransfer != null) {
      if (additionalFields == null) {
        additionalFields = new ArrayList<>();
      }
      FormField fileTransferItem = new FormField("urn:teles:im:mam:filetransfer");
      fileTransferItem.addValue(fileTransfer + "");
      additionalFields.add(fileTransferItem);
    }
    if (withJid == null) {
      // include muc messages in the archive query
      if(additionalFields == null){
        additionalFields = new ArrayList<>();
      }
      FormField mucIncludeItem = new FormField("urn:teles:im:mam:muc#include");
      mucIncludeItem.setType(FormField.Type.bool);
      mucIncludeItem.addValue("true");
      additionalFields.add(mucIncludeItem);
    }
    try {
      // additionalFields stays null only when withJid is set and neither free-text nor
      // file-transfer filters apply.
      result = mam.queryArchive(max, start, end, withJid, additionalFields);
    } catch (Exception e) {
      ClientLog.e(LOG_TAG,"query: exception on queryArchive " + e.getMessage());
      result = null;
    }
    return result;
  }

  /**
   * Ignores start, end, free-text and file-transfer filters. Without withJid it builds the form by
   * hand, and the empty RSM "before" value asks for the last page, the newest max entries.
   */
  public MamManager.MamQueryResult queryMostRecent(){
    try {
      if (withJid == null) {
        RSMSet rsmSet = new RSMSet(max,"",RSMSet.PageDirection.before);
        DataForm dataForm = new DataForm(DataForm.Type.submit);
        // form_type
        FormField formType = new FormField("FORM_TYPE");
        formType.setType(FormField.Type.hidden);
        formType.addValue("urn:xmpp:mam:1");
        dataForm.addField(formType);
        // include muc messages in the archive query
        FormField orfType = new FormField("urn:teles:im:mam:muc#include");
        orfType.setType(FormField.Type.bool);
        orfType.addValue("true");
        dataForm.addField(orfType);

        result = mam.page(dataForm,rsmSet);
      }
      else {
        result = mam.mostRecentPage(withJid, max);
      }
    } catch (XMPPException.XMPPErrorException | SmackException.NotLoggedInException | SmackException.NotConnectedException | SmackException.NoResponseException | InterruptedException e) {
      ClientLog.e(LOG_TAG,"query: exception on queryArchive " + e.getMessage());
      result = null;
    }
    return result;
  }

  /**
   * Uses the max parameter, not the field. It needs a previous result to page on from.
   */
  public MamManager.MamQueryResult pageNext(int max) {
    try {
      result = mam.pageNext(result, max);
    } catch (XMPPException.XMPPErrorException | SmackException.NotLoggedInException | SmackException.NotConnectedException | SmackException.NoResponseException | InterruptedException e) {
      ClientLog.e(LOG_TAG, "pageNext exception " + e.getMessage());
    }
    return result;
  }

  /**
   * with is passed as the RSM "before" id, the paging anchor. Without withJid, the page size comes
   * from the max field, not from the parameter.
   */
  public MamManager.MamQueryResult pagePrevious(String with, int max) {
    try {
      if (withJid == null) {
        RSMSet rsmSet = new RSMSet(null,with,-1,-1,null,this.max,null,-1);
        DataForm dataForm = new DataForm(DataForm.Type.submit);
        // form_type
        FormField formType = new FormField("FORM_TYPE");
        formType.setType(FormField.Type.hidden);
        formType.addValue("urn:xmpp:mam:1");
        dataForm.addField(formType);

        // include muc messages in the archive query
        FormField orfType = new FormField("urn:teles:im:mam:muc#include");
        orfType.setType(FormField.Type.bool);
        orfType.addValue("true");
        dataForm.addField(orfType);

        result = mam.page(null,dataForm,rsmSet);
      }
      else {
        result = mam.pageBefore(withJid, with, max);
      }
    } catch (XMPPException.XMPPErrorException | SmackException.NotLoggedInException | SmackException.NotConnectedException | SmackException.NoResponseException | InterruptedException e) {
      ClientLog.e(LOG_TAG, "pageNext exception " + e.getMessage());
    }
    return result;
  }

  /**
   * False until a query has returned a result that carries a fin element. After that, it reflects
   * whether the server reports the archive range as complete.
   */
  public boolean isComplete(){
    if (result == null){
      return false;
    }
    if (result.mamFin == null){
      return false;
    }
    return result.mamFin.isComplete();
  }

  public Integer getMax() {
    return max;
  }

  public MamQueryBuilder setMax(Integer max) {
    this.max = max;
    return this;
  }

  public Date getStart() {
    return start;
  }

  public MamQueryBuilder setStart(Date start) {
    this.start = start;
    return this;
  }

  public Date getEnd() {
    return end;
  }

  public MamQueryBuilder setEnd(Date end) {
    this.end = end;
    return this;
  }

  public Jid getWithJid() {
    return withJid;
  }

  public MamQueryBuilder setWithJid(Jid withJid) {
    this.withJid = withJid;
    return this;
  }

  public String getFreeTextSearch() {
    return freeTextSearch;
  }

  public MamQueryBuilder setFreeTextSearch(String freeTextSearch) {
    this.freeTextSearch = freeTextSearch;
    return this;
  }

  @Override
  public String toString() {
    return "MamQueryBuilder [max=" + max + ", start=" + start + ", end=" + end + ", withJid=" + withJid
        + ", freeTextSearch=" + freeTextSearch + ", fileTransfer=" + fileTransfer + "]";
  }

  public Boolean getFileTransfer() {
    return fileTransfer;
  }

  /**
   * Returns void, unlike the other setters, so it cannot be chained.
   */
  public void setFileTransfer(Boolean fileTransfer) {
    this.fileTransfer = fileTransfer;
  }

}
