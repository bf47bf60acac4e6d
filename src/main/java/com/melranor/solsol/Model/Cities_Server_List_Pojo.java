package com.melranor.solsol.Model;

/**
 * One server within a country of the server list.
 */
public class Cities_Server_List_Pojo extends api_model {
}
