/*
 * Holds one time-stamped position record for a vehicle: latitude and longitude, speed, heading
 * angle, an icon URL, mileage text, a type, and status, engine and air text, plus result, no-data
 * and auth fields. The date and the mileage are kept as strings and never parsed here. Every field
 * starts at zero or an empty string, and only plain getters and setters change them, with no
 * checks on range or format.
 */
package gps.toanthangtracking.Entity;

public class Review_Entity {
    private int VehID = 0;
    /**
     * Kept as raw text, so any ordering or time arithmetic needs the caller to parse it first.
     */
    private String datetime = "";
    /**
     * Latitude and longitude both start at 0, so an unset record reads as the point 0,0 rather
     * than as missing.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Speed and angle are ints, so this record keeps no fractional part of either.
     */
    private int velocity = 0;
    private int angle = 0;
    private String IconURL = "";
    /**
     * Mileage is text, so adding up distances across records needs parsing outside this class.
     */
    private String runmile = "";
    private int type = 0;
    private String status = "";
    private String Engine = "";
    private String Air = "";
    private int ResultAccess = 0;
    /**
     * ResultAccess and NoData start at 0; this class gives no meaning to their values.
     */
    private int NoData = 0;
    private String Auth = "";

    public Review_Entity() {

    }

    public int getVehID() {
        return VehID;
    }

    public void setVehID(int _VehID) {
        this.VehID = _VehID;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String _datetime) {
        this.datetime = _datetime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double _latitude) {
        this.latitude = _latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double _longitude) {
        this.longitude = _longitude;
    }

    public int getVelocity() {
        return velocity;
    }

    public void setVelocity(int _velocity) {
        this.velocity = _velocity;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int _angle) {
        this.angle = _angle;
    }

    public String getIconURL() {
        return IconURL;
    }

    public void setIconURL(String _IconUrl) {
        this.IconURL = _IconUrl;
    }

    public String getRunmile() {
        return runmile;
    }

    public void setRunmile(String _runmile) {
        this.runmile = _runmile;
    }

    public int getType() {
        return type;
    }

    public void setType(int _type) {
        this.type = _type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String _status) {
        this.status = _status;
    }

    public String getEngine() {
        return Engine;
    }

    public void setEngine(String _Engine) {
        this.Engine = _Engine;
    }

    public String getAir() {
        return Air;
    }

    public void setAir(String _Air) {
        this.Air = _Air;
    }

    public int getResultAccess() {
        return ResultAccess;
    }

    public void setResultAccess(int _ResultAccess) {
        this.ResultAccess = _ResultAccess;
    }

    public int getNoData() {
        return NoData;
    }

    public void setNoData(int _NoData) {
        this.NoData = _NoData;
    }

    public String getAuth() {
        return Auth;
    }

    public void setAuth(String _Auth) {
        this.Auth = _Auth;
    }
}
