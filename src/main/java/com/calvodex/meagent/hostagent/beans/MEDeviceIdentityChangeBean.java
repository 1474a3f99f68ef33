/*
 * Holds a set of previous identity strings and a list of changed parameter names, filled either
 * through the setters or in one pass by jsonMapper. jsonMapper overwrites only the fields whose
 * keys are present in the given JSON, so any field not named there keeps its earlier value or its
 * default. The defaults are "--" for the uuid and service tag and null for everything else.
 */
package com.calvodex.meagent.hostagent.beans;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean class for holding device identity change data
 */
public class MEDeviceIdentityChangeBean {
    private String[] param_change = null;
    private String old_device_name = null;
    private String old_domain_name = null;
    /**
     * Starts as "--" rather than null, so a JSON object without this key leaves "--" in place
     * after jsonMapper.
     */
    private String old_device_uuid = "--";
    private String old_service_tag = "--";
    private String old_me_uid = null;
    public void setOld_device_name(String old_device_name) {

        this.old_device_name = old_device_name;

    }

    public void setOld_device_uuid(String old_device_uuid) {

        this.old_device_uuid = old_device_uuid;
    }

    public void setOld_domain_name(String old_domain_name) {

        this.old_domain_name = old_domain_name;
    }

    public void setOld_service_tag(String old_service_tag) {

        this.old_service_tag = old_service_tag;
    }

    public void setParam_change(String[] param_change) {

        this.param_change = param_change;
    }

    public void setOld_me_uid(String old_me_uid) {

        this.old_me_uid = old_me_uid;
    }

    public String[] getParam_change() {
        return param_change;
    }
    public String getOld_device_name() {
        return old_device_name;
    }
    public String getOld_device_uuid() {
        return old_device_uuid;
    }
    public String getOld_domain_name() {
        return old_domain_name;
    }
    public String getOld_service_tag() {
        return old_service_tag;
    }
    public String getOld_me_uid() {
        return old_me_uid;
    }
    @Override
    public String toString() {
        return "MEDeviceIdentityChangeBean{" +
                "param_change=" + Arrays.toString(param_change) +
                ", old_device_name='" + old_device_name + '\'' +
                ", old_domain_name='" + old_domain_name + '\'' +
                ", old_device_uuid='" + old_device_uuid + '\'' +
                ", old_service_tag='" + old_service_tag + '\'' +
                ", old_me_uid='" + old_me_uid + '\'' +
                '}';
    }

    public void jsonMapper(JSONObject jsonObject){
        // opt returns null for a missing key, which skips the assignment. An explicit JSON null
        // (JSONObject.NULL) or a non-string value such as a number makes the String cast throw
        // ClassCastException, and the same holds for every key below.
        String val = (String) jsonObject.opt("old_device_name");
        if(val != null)
            old_device_name = val;
        val = (String) jsonObject.opt("old_domain_name");
        if(val != null)
            old_domain_name = val;
        val = (String) jsonObject.opt("old_device_uuid");
        if(val != null)
            old_device_uuid = val;
        val = (String) jsonObject.opt("old_service_tag");
        if(val != null)
            old_service_tag = val;
        val = (String) jsonObject.opt("old_me_uid");
        if(val != null)
            old_me_uid = val;
        // A present array replaces param_change with a fresh array of the same length, while an
        // absent one keeps the old array. For example, ["name","domain"] gives a two-element
        // array, and an empty JSON array gives a zero-length array rather than null. Each element
        // is cast to String, so a non-string entry throws ClassCastException.
        JSONArray arr = jsonObject.optJSONArray("param_change");
        if(arr != null){
            param_change = new String[arr.length()];
            for(int i =0;i<arr.length();i++)
                param_change[i] = (String) arr.opt(i);
        }
    }
}
