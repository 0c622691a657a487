/*
 * Holds one notification type setting tied to a user id: its id, the type name as text, and two
 * separate boolean values, Active and Use. Both booleans start false, ids at 0 and the name empty,
 * and only plain getters and setters change them.
 */
package gps.toanthangtracking.Entity;

public class NotificationType_Entity {
    private int ID = 0;
    private String NotificationType = "";
    private boolean Active = false;
    private int UserID = 0;
    private boolean Use = false;

    public NotificationType_Entity() {
    }

    public int getID() {
        return ID;
    }

    public void setID(int _ID) {
        this.ID = _ID;
    }

    public String getNotificationType() {
        return NotificationType;
    }

    public void setNotificationType(String notificationType) {
        NotificationType = notificationType;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public boolean isUse() {
        return Use;
    }

    public void setUse(boolean use) {
        Use = use;
    }
}
