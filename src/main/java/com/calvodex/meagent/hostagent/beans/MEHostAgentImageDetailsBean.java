/*
 * Holds eight string values for a machine: MAC address, several hardware serials and ids, and a
 * virtual-machine flag. Each starts as "--" so that unset values still print as a marker rather
 * than null. Values arrive through individual setters or through jsonMapper, which copies only the
 * keys present in a JSON object. toString joins all eight values into one string.
 */
package com.calvodex.meagent.hostagent.beans;

import org.json.JSONObject;

public class MEHostAgentImageDetailsBean {

    /**
     * Every field uses "--" as its unset value. That value is kept both by the no-argument
     * constructor and by jsonMapper when a key is missing.
     */
    private String mac_address = "--";
    private String hdd_sno = "--";
    private String ram_sno = "--";
    private String mother_board_sno = "--";
    private String processor_id = "--";
    private String video_ctrl = "--";
    private String keyboard_pnpid = "--";
    private String is_virtual_machine = "--";
    public MEHostAgentImageDetailsBean() {
    }

    public void setVideo_ctrl(String video_ctrl) {
        this.video_ctrl = video_ctrl;
    }

    /**
     * Stored as a string rather than a boolean, so whatever text the caller or the JSON supplies
     * is kept as is.
     */
    public void setIs_virtual_machine(String is_virtual_machine) {
        this.is_virtual_machine = is_virtual_machine;
    }

    public void setHdd_sno(String hdd_sno) {
        this.hdd_sno = hdd_sno;
    }

    public void setKeyboard_pnpid(String keyboard_pnpid) {
        this.keyboard_pnpid = keyboard_pnpid;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }

    public void setMother_board_sno(String mother_board_sno) {
        this.mother_board_sno = mother_board_sno;
    }

    public void setProcessor_id(String processor_id) {
        this.processor_id = processor_id;
    }

    public void setRam_sno(String ram_sno) {
        this.ram_sno = ram_sno;
    }

    public String getHdd_sno() {
        return hdd_sno;
    }

    public String getKeyboard_pnpid() {
        return keyboard_pnpid;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getMother_board_sno() {
        return mother_board_sno;
    }

    public String getProcessor_id() {
        return processor_id;
    }

    public String getRam_sno() {
        return ram_sno;
    }

    public String getVideo_ctrl() {
        return video_ctrl;
    }

    public String getIs_virtual_machine() {
        return is_virtual_machine;
    }

    @Override
    public String toString() {
        return "MEHostAgentImageDetailsBean{" +

                ", mac_address='" + mac_address + '\'' +
                ", hdd_sno='" + hdd_sno + '\'' +
                ", ram_sno='" + ram_sno + '\'' +

                ", mother_board_sno='" + mother_board_sno + '\'' +
                ", processor_id='" + processor_id + '\'' +
                ", video_ctrl='" + video_ctrl + '\'' +
                ", keyboard_pnpid='" + keyboard_pnpid + '\'' +
                ", is_virtual_machine='" + is_virtual_machine + '\'' +
                '}';
    }

    /**
     * Fills fields one key at a time, so a partial JSON object updates only the named values. For
     * example, {"hdd_sno":"X1"} changes hdd_sno to "X1" and leaves the other seven as they were. A
     * missing key returns null from opt and is skipped. A JSON null or a non-string value fails
     * the String cast with ClassCastException.
     */
    public void jsonMapper(JSONObject jsonObject){
        String val = (String) jsonObject.opt("mac_address");
        if(val != null)
            mac_address = val;
        val = (String) jsonObject.opt("hdd_sno");
        if(val != null)
            hdd_sno = val;
        val = (String) jsonObject.opt("ram_sno");
        if(val != null)
            ram_sno = val;
        val = (String) jsonObject.opt("mother_board_sno");
        if(val != null)
            mother_board_sno = val;
        val = (String) jsonObject.opt("processor_id");
        if(val != null)
            processor_id = val;
        val = (String) jsonObject.opt("video_ctrl");
        if(val != null)
            video_ctrl = val;
        val = (String) jsonObject.opt("keyboard_pnpid");
        if(val != null)
            keyboard_pnpid = val;
        val = (String) jsonObject.opt("is_virtual_machine");
        if(val != null)
            is_virtual_machine = val;
    }

}
