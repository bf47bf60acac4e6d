package com.melranor.solsol.Model;

import java.util.ArrayList;

/**
 * One country of the server list: the fields of its first server and all of its servers.
 */
public class Parent_Server_Adapter extends api_model {
    public ArrayList<Cities_Server_List_Pojo> citiesList;
}
