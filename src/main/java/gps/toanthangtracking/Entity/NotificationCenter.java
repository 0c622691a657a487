/*
 * Holds one notification record as plain state. Every number starts at 0 and every text at the
 * empty string, so a field that is never set reads as 0 or "" rather than null. Values go in and
 * out only through the paired getters and setters, which store and return them unchanged with no
 * check.
 */
package gps.toanthangtracking.Entity;

/**
 * One notification sent to the user. Content is HTML.
 */
public class NotificationCenter {
    private int Id = 0;
    private int UserID = 0;
    private int NotificationType = 0;
    private String Title = "";
    private String Body = "";
    private String Content = "";
    /**
     * Kept as an int rather than a boolean; the shown code gives no meaning to any value other
     * than its 0 default.
     */
    private int Send_Successfully = 0;
    private String CreateDate = "";
    private int Read = 0;

    /**
     * The empty constructor lets a reader create a blank record and then fill it field by field
     * through the setters.
     */
    public NotificationCenter() {
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public int getNotificationType() {
        return NotificationType;
    }

    public void setNotificationType(int notificationType) {
        NotificationType = notificationType;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public int getSend_Successfully() {
        return Send_Successfully;
    }

    public void setSend_Successfully(int send_Successfully) {
        Send_Successfully = send_Successfully;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public int getRead() {
        return Read;
    }

    public void setRead(int read) {
        Read = read;
    }
}
