/*
 * Holds the five text figures of one journey-statistics day, each starting as the empty string so
 * an unset figure never reads as null. ReportTotal_Entity extends this class, so these same fields
 * also carry the journey part of every summary-report day.
 */
package gps.toanthangtracking.Entity;

/**
 * One day of the journey statistics. The server sends every figure as display text.
 */
public class ThongKeHanhTrinh {
    /**
     * The date and the two time bounds stay as received text; nothing here parses, orders or
     * compares them.
     */
    private String Date = "";
    private String Fromdatetime = "";
    private String Todatetime = "";
    private String Quangduong = "";//Quang duong
    private String Nhienlieutieuhao = "";//Nhien lieu tieu hao

    public ThongKeHanhTrinh() {
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getFromdatetime() {
        return Fromdatetime;
    }

    public void setFromdatetime(String fromdatetime) {
        Fromdatetime = fromdatetime;
    }

    public String getTodatetime() {
        return Todatetime;
    }

    public void setTodatetime(String todatetime) {
        Todatetime = todatetime;
    }

    public String getQuangduong() {
        return Quangduong;
    }

    public void setQuangduong(String quangduong) {
        Quangduong = quangduong;
    }

    public String getNhienlieutieuhao() {
        return Nhienlieutieuhao;
    }

    public void setNhienlieutieuhao(String nhienlieutieuhao) {
        Nhienlieutieuhao = nhienlieutieuhao;
    }
}
