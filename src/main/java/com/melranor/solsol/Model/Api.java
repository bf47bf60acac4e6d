package com.melranor.solsol.Model;

import java.util.ArrayList;

/**
 * The server list, as Gson reads it from the "servers" JSON array.
 */
public class Api extends ArrayList<api_model> {
}
