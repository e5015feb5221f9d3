// Stand-in for Capacitor's Android runtime: a JSON array for the web app.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
