/*
 * Callbacks for a temperature selector's slide transitions and chosen temperature.
 */
package com.selvitra.thermostat.elements;

public interface TemperatureSelectorListener
{
    void onSlidedUp();
    void onSlidedDown();
    void onWillSlideUp();
    void onWillSlideDown();
    void onTemperatureSelected(float temp);
}
