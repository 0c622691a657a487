package gps.toanthangtracking.Entity;

/**
 * One day of the summary report. The server sends every figure as display text.
 */
public class ReportTotal_Entity {
    private String Date = "";
    private String Fromdatetime = "";
    private String Todatetime = "";
    private String Quangduong = "";//Quang duong
    private String Nhienlieutieuhao = "";//Nhien lieu tieu hao
    private String Quatocdo = "";//Qua toc do
    private String Dungdo = "";//Dung do
    private String Battatmay = "";//Bat tat may
    private String Battatdieuhoa = "";//Bat tat dieu hoa
    private String Dongmocua = "";//Dong mo cua

    public ReportTotal_Entity() {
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

    public String getQuatocdo() {
        return Quatocdo;
    }

    public void setQuatocdo(String quatocdo) {
        Quatocdo = quatocdo;
    }

    public String getDungdo() {
        return Dungdo;
    }

    public void setDungdo(String dungdo) {
        Dungdo = dungdo;
    }

    public String getBattatmay() {
        return Battatmay;
    }

    public void setBattatmay(String battatmay) {
        Battatmay = battatmay;
    }

    public String getBattatdieuhoa() {
        return Battatdieuhoa;
    }

    public void setBattatdieuhoa(String battatdieuhoa) {
        Battatdieuhoa = battatdieuhoa;
    }

    public String getDongmocua() {
        return Dongmocua;
    }

    public void setDongmocua(String dongmocua) {
        Dongmocua = dongmocua;
    }
}
