package com.melranor.solsol.Model;

/**
 * One server as the API's JSON gives it.
 */
public class api_model {
    public String id;
    public String v2ray_server_name;
    public String v2ray_flag_name;
    public String v2ray_country_name;
    public String v2ray_city;
    public String v2ray_config;
    public String v2ray_ip;
    public String v2ray_server_type;
    public String ping_val;
    public String v2ray_server_status;
}
