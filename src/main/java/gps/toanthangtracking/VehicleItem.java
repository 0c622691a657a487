package gps.toanthangtracking;

import java.text.Normalizer;

/**
 * One vehicle of the user as the online tracking list shows it. Texts start empty and numbers at 0;
 * setters store values unchecked.
 */
public class VehicleItem {
    private int VehID = 0;
    private String Cph = "";//Bien so
    private String OwnNo = "";//TrackerID
    private String LastDateTime = "";
    private int Velocity = 0;
    private int Locked = 0;
    private int Expired = 0;//1: het han
    private String VehStatusApp = "";
    private double Latitude = 0;
    private double Longitude = 0;
    private String RunMile = "";//Quang duong trong ngay
    private int NoData = 0;
    private int Delay = 0;
    private int IconIdx = 0;
    private int IsRun = 0;//1: xe dang chay
    private String Address = "";//Dia chi, lay tu toa do

    public VehicleItem() {
    }

    public int getVehID() {
        return VehID;
    }

    public void setVehID(int _VehID) {
        this.VehID = _VehID;
    }

    public String getCph() {
        return Cph;
    }

    public void setCph(String _Cph) {
        this.Cph = _Cph;
    }

    public String getOwnNo() {
        return OwnNo;
    }

    public void setOwnNo(String _OwnNo) {
        this.OwnNo = _OwnNo;
    }

    public String getLastDateTime() {
        return LastDateTime;
    }

    public void setLastDateTime(String _LastDateTime) {
        this.LastDateTime = _LastDateTime;
    }

    public int getVelocity() {
        return Velocity;
    }

    public void setVelocity(int _Velocity) {
        this.Velocity = _Velocity;
    }

    public int getLocked() {
        return Locked;
    }

    public void setLocked(int _Locked) {
        this.Locked = _Locked;
    }

    public int getExpired() {
        return Expired;
    }

    public void setExpired(int _Expired) {
        this.Expired = _Expired;
    }

    public String getVehStatusApp() {
        return VehStatusApp;
    }

    public void setVehStatusApp(String _VehStatusApp) {
        this.VehStatusApp = _VehStatusApp;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double _Latitude) {
        this.Latitude = _Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double _Longitude) {
        this.Longitude = _Longitude;
    }

    public String getRunMile() {
        return RunMile;
    }

    public void setRunMile(String _RunMile) {
        this.RunMile = _RunMile;
    }

    public int getNoData() {
        return NoData;
    }

    public void setNoData(int _NoData) {
        this.NoData = _NoData;
    }

    public int getDelay() {
        return Delay;
    }

    public void setDelay(int _Delay) {
        this.Delay = _Delay;
    }

    public int getIconIdx() {
        return IconIdx;
    }

    public void setIconIdx(int _IconIdx) {
        this.IconIdx = _IconIdx;
    }

    public int getIsRun() {
        return IsRun;
    }

    public void setIsRun(int _IsRun) {
        this.IsRun = _IsRun;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String _Address) {
        this.Address = _Address;
    }

    /**
     * The plate as the vehicle search matches it: lower case without Vietnamese accents, followed
     * by the same text with only its letters and digits, so "29A-123.45" gives
     * "29a-123.45 29a12345" and a query typed with or without separators finds it.
     */
    public String getCph_Search() {
        String plain = Normalizer.normalize(Cph, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('\u0111', 'd').replace('\u0110', 'D').toLowerCase();
        return plain + " " + plain.replaceAll("[^a-z0-9]", "");
    }
}
