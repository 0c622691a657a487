/*
 * Stores the seven texts that describe one expired vehicle, all starting empty so an unset one
 * reads as "" rather than null. Setters and getters pass values through unchanged with no check.
 */
package gps.toanthangtracking.Entity;

/**
 * One vehicle whose service has expired, as listed in the expiry popup. Texts start empty.
 */
public class VehicleExpire {
    private String TrackerID = "";
    private String Cph = "";//Bien so
    private String PayDate = "";
    private String ExpireDate = "";
    /**
     * Message, Hotline and Ok are per-record fields, so each listed vehicle can carry its own
     * wording rather than sharing one text.
     */
    private String Message = "";
    private String Hotline = "";
    private String Ok = "";

    /**
     * The empty constructor lets a reader build a blank record and fill it through the setters.
     */
    public VehicleExpire() {
    }

    public String getTrackerID() {
        return TrackerID;
    }

    public void setTrackerID(String trackerID) {
        TrackerID = trackerID;
    }

    public String getCph() {
        return Cph;
    }

    public void setCph(String cph) {
        Cph = cph;
    }

    public String getPayDate() {
        return PayDate;
    }

    public void setPayDate(String payDate) {
        PayDate = payDate;
    }

    public String getExpireDate() {
        return ExpireDate;
    }

    public void setExpireDate(String expireDate) {
        ExpireDate = expireDate;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getHotline() {
        return Hotline;
    }

    public void setHotline(String hotline) {
        Hotline = hotline;
    }

    public String getOk() {
        return Ok;
    }

    public void setOk(String ok) {
        Ok = ok;
    }
}
