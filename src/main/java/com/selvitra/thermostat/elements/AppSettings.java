/*
 * Plain mutable holder of public settings fields: latitude, longitude, weather code, sunrise and
 * sunset start at -1, send_data_to_server at 1, and last_ts at 0.
 */
package com.selvitra.thermostat.elements;

public class AppSettings {
    public double latitude = -1;
    public double longitude = -1;
    public int weather_code = -1;
    public int send_data_to_server = 1;
    public long sunrise = -1;
    public long sunset = -1;
    public int random = 0;
    public String weather_icon = "02d";
    public long last_ts = 0;
}
