/*
 * Derives a thermal comfort vote and comfort temperatures from ambient temperature, wall
 * temperature, humidity and season, with all work done in the constructor. It fixes air speed,
 * metabolism and work, picks clothing and eight PMV thresholds by season, and computes the PMV for
 * the current conditions. It then searches in 0.5-degree steps for the ideal temperature and for
 * the temperature at each threshold, and stores them rounded to half degrees. Finally it offsets
 * the stored PMV by season and maps the ambient temperature onto 0 to 100 between the far
 * temperatures.
 */
package com.selvitra.thermostat.elements;

import android.util.Log;

public class Comfort {
    private static final String TAG = "Comfort";

    private double metabolism;
    private double air_speed;
    private double clothing;
    private double wme;
    public double t_ambient;
    public double t_wall;
    public double humidity;
    private double pmv;

    /**
     * PMV thresholds ordered far < outside < good < plain on each side; each is turned into a
     * temperature in the matching TempLimit field.
     */
    public double lowerLimit;
    public double upperLimit;

    public double goodLowerLimit;
    public double goodUpperLimit;

    public double outsideLowerLimit;
    public double outsideUpperLimit;

    public double farLowerLimit;
    public double farUpperLimit;

    public double lowerTempLimit;
    public double upperTempLimit;

    public double goodLowerTempLimit;
    public double goodUpperTempLimit;

    public double outsideLowerTempLimit;
    public double outsideUpperTempLimit;

    private double farLowerTempLimit;
    private double farUpperTempLimit;

    public double idealTemperature;

    public double percentageScale;

    public double ppd;

    /**
     * 0 selects the first limit set and the rounding that adds half a degree; 1 lowers clothing to
     * 0.5 and is logged as summer; any other value gets 0.95 clothing and the second limit set.
     */
    public int season;

    public Comfort(double temp, double wallTemp, double humidity, int season){
        this.season = season;
        this.t_ambient = temp;
        this.t_wall = wallTemp;
        this.humidity = humidity;


        this.air_speed = 0.1;
        this.metabolism = 1.2;
        this.clothing = season==1? 0.5 : 0.95;
        this.wme = 0;

        // The comfort band is -0.1 to 0.2 for season 0 and 0.7 to 0.8 otherwise.
        if(season == 0){
            farUpperLimit = 1;
            outsideUpperLimit = 0.7;
            goodUpperLimit = 0.5;
            upperLimit = 0.2;
            lowerLimit = -0.1;
            goodLowerLimit = -0.3;
            outsideLowerLimit = -0.6;
            farLowerLimit = -1;
        }else {
            farUpperLimit = 1.1;
            outsideUpperLimit = 1.0;
            goodUpperLimit = 0.9;
            upperLimit = 0.8;
            lowerLimit = 0.7;
            goodLowerLimit = 0.6;
            outsideLowerLimit = 0.5;
            farLowerLimit = 0.4;
        }

        //compute PMV for the current conditions
        pmv = pmv(this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);

        // This must run after pmv is set, because optimalTemp and limitTemperature start their
        // searches from this.pmv; the season offset below comes later, so they see the raw value.
        idealTemperature = optimalTemp(this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);
        upperTempLimit = limitTemperature(upperLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);
        lowerTempLimit = limitTemperature(lowerLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);

        goodUpperTempLimit = limitTemperature(goodUpperLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);
        goodLowerTempLimit = limitTemperature(goodLowerLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);

        outsideUpperTempLimit = limitTemperature(outsideUpperLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);
        outsideLowerTempLimit = limitTemperature(outsideLowerLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);

        farUpperTempLimit = limitTemperature(farUpperLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);
        farLowerTempLimit = limitTemperature(farLowerLimit, this.t_ambient, this.t_wall, air_speed, this.humidity, metabolism, clothing, wme);

        // The raw PMV is logged and then offset by upperLimit for season 0 and by lowerLimit
        // otherwise; for example, raw -0.3 in season 0 becomes -0.1.
        Log.d(TAG, "real PMV: "+this.pmv);
        //calculate real PMV (shift according to our PMV lower/upper limits)
        if(this.season == 0)
            this.pmv = this.pmv + upperLimit;
        else
            this.pmv = this.pmv + lowerLimit;

        //convert ambient temperature to a percentage between the far limits
        percentageScale = (t_ambient - farLowerTempLimit)*100/(farUpperTempLimit-farLowerTempLimit);
        // Example: far temperatures 18 and 26 with ambient 21 give (21-18)*100/8 = 37.5; an
        // ambient below 18 clamps to 0 and one above 26 clamps to 100.
        if(percentageScale < 0)
            percentageScale = 0;
        else if(percentageScale > 100)
            percentageScale = 100;

        Log.d(TAG, "Season: "+(season == 1 ? "summer" : "winter"));
        Log.d(TAG, "Ambient temp: "+t_ambient);
        Log.d(TAG, "Wall temp: "+t_wall);
        Log.d(TAG, "Humidity: "+humidity);
        Log.d(TAG, "Air speed: "+air_speed);
        Log.d(TAG, "Metabolism: "+metabolism);
        Log.d(TAG, "Clothing: "+clothing);
        Log.d(TAG, "WME: "+wme);
        Log.d(TAG, "PMV: "+pmv);
        Log.d(TAG, "Percentage: "+percentageScale);

        Log.d(TAG, "Far upper temperature: "+farUpperTempLimit);
        Log.d(TAG, "Out upper temperature: "+outsideUpperTempLimit);

        Log.d(TAG, "Good upper temperature: "+goodUpperTempLimit);
        Log.d(TAG, "Upper temperature: "+upperTempLimit);

        Log.d(TAG, "Lower temperature: "+lowerTempLimit);
        Log.d(TAG, "Good lower temperature: "+goodLowerTempLimit);

        Log.d(TAG, "Out lower temperature: "+outsideLowerTempLimit);
        Log.d(TAG, "Far lower temperature: "+farLowerTempLimit);

    }

    /**
     * Heat-balance PMV: vapour pressure, clothing factors and an iterated clothing surface
     * temperature feed six heat-loss terms, and their shortfall from M-W is scaled by a
     * sensitivity that depends on metabolism.
     */
    private double pmv(double temp, double wallTemp, double air_speed, double humidity, double metabolism, double clothing, double wme){
        double pmv;

        // Saturation pressure in kPa, times 1000 Pa per kPa, times humidity/100 gives the factor
        // 10, so humidity is read as a percentage.
        double pa = humidity*10*Math.exp(16.6536-4030.183/(temp+235));

        // 0.155 converts clo to m²K/W and 58.15 converts met to W/m²; for example, clothing 0.95
        // gives icl ≈ 0.147, which is above 0.078, so fcl = 1.05+0.645*0.147 ≈ 1.145.
        double icl = 0.155*clothing;
        double M = metabolism*58.15;
        double W = wme*58.15;
        double MW = M - W;

        double fcl;
        if(icl <= 0.078)
            fcl = 1+(1.29*icl);
        else
            fcl = 1.05+(0.645*icl);

        double hcf= 12.1*Math.sqrt(air_speed);
        double taa = temp+273.0;
        double tra = wallTemp+273.0;
        // This is the first guess of the clothing surface temperature in kelvin; xn and xf hold it
        // divided by 100 so the fourth powers stay small.
        double tcl = taa+(35.5-temp)/(3.5*(icl)+0.1);

        double p1 = icl*fcl;
        double p2 = p1*3.96;
        double p3=p1*100;
        double p4=p1*taa;
        double p5 = 308.7-0.028*MW+p2*Math.pow((tra/100.0),4.0);
        double xn= tcl/100;
        double xf= tcl/50;
        double eps = 0.00015;

        double n = 0;
        double hc=0;
        // Fixed-point search: xf is averaged toward xn, hc becomes the larger of natural and
        // forced convection, and xn is solved again until the two differ by at most 0.00015, which
        // is 0.015 K.
        while(Math.abs(xn-xf) > eps){
            xf=(xf+xn)/2;
            hc=2.38*Math.pow(Math.abs(100.0*xf-taa), 0.25);
            if(hcf > hc)
                hc = hcf;
            xn=(p5+p4*hc-p2*Math.pow(xf, 4.0))/(100+p3*hc);
            n += 1;
            if(n > 150){
                Log.e(TAG, "Max iterations exceeded");
            }
        }

        double tcl2=100*xn-273.0;

        // heat loss diff. skin
        double hl1 = 3.05*0.001*(5733-(6.99*MW)-pa);
        // heat loss by sweating
        double hl2;
        if(MW > 58.15)
            hl2=0.42*(MW-58.15);
        else
            hl2=0.0;
        // latent respiration heat loss
        double hl3 = 1.7*0.00001*M*(5867-pa);
        // dry respiration heat loss
        double hl4 = 0.0014*M*(34-temp);
        // heat loss by radiation
        double hl5 = 3.96*fcl*(Math.pow(xn,4)-Math.pow(tra/100.0,4.0));
        // heat loss by convection
        double hl6 = fcl*hc*(tcl2-temp);

        // This is the thermal sensation coefficient; the vote is this coefficient times the gap
        // between M-W and the six losses, and a positive value means warmer than neutral.
        double ts = 0.303 * Math.exp(-0.036*M) + 0.028;
        pmv = ts * (MW - hl1 - hl2 - hl3 - hl4 - hl5 - hl6);
        double ppd = 100.0-95.0*Math.exp(-0.03353*Math.pow(pmv,4)-0.2179*Math.pow(pmv,2));
        return pmv;
    }

    /**
     * Moves temp in 0.5-degree steps away from the current conditions, recalculating PMV at most
     * 11 times (retries 0 to 10, so at most 5.5 degrees), until the season's target is reached;
     * the wall temperature stays fixed throughout.
     */
    private double optimalTemp(double temp, double wallTemp, double air_speed, double humidity, double metabolism, double clothing, double wme){
        double step = 0.5;
        int retries;
        double round;
        double pmv = this.pmv;

        // Season 0 aims at the comfort band: it moves up until PMV reaches lowerLimit, or down
        // until PMV is at most upperLimit.
        if(season == 0){
            if(pmv < lowerLimit){
                retries = 0;
                while (pmv<lowerLimit && retries<=10) {
                    temp += step;
                    pmv = pmv(temp, wallTemp, air_speed, humidity, metabolism, clothing, wme);
                    Log.e(TAG, "temp: "+temp);
                    Log.e(TAG, "pmv: "+pmv);
                    Log.e(TAG, "lowerLimit: "+lowerLimit);
                    Log.e(TAG, "retries: "+retries);
                    Log.e(TAG, "pmv < lowerLimit : "+(pmv < lowerLimit));
                    retries += 1;
                }
            }
            else{
                retries = 0;
                while (pmv>upperLimit && retries<=10){
                    temp -= step;
                    pmv = pmv(temp, wallTemp, air_speed, humidity, metabolism, clothing, wme);
                    retries += 1;
                }
            }
            // For positive temperatures this snaps down to a multiple of 0.5 and then adds 0.5:
            // 21.3 gives 213 % 5 = 3, so 21.3-0.3 = 21.0, then 21.5.
            round = (temp - temp*10 % 5 / 10.0);
            round += 0.5;
            return round;
        }else{
            // Other seasons always aim at upperLimit, whether they approach it from below or from
            // above.
            if(pmv < upperLimit){
                retries = 0;
                while (pmv<upperLimit && retries<=10){
                    temp += step;
                    pmv = pmv(temp, wallTemp, air_speed, humidity, metabolism, clothing, wme);
                    retries += 1;
                }
            }
            else{
                retries = 0;
                while (pmv>upperLimit && retries<=10){
                    temp -= step;
                    pmv = pmv(temp, wallTemp, air_speed, humidity, metabolism, clothing, wme);
                    Log.e(TAG, "temp: "+temp);
                    Log.e(TAG, "pmv: "+pmv);
                    Log.e(TAG, "upperLimit: "+upperLimit);
                    Log.e(TAG, "retries: "+retries);
                    Log.e(TAG, "pmv < lowerLimit : "+(pmv > upperLimit));
                    retries += 1;
                }
            }
            // No half-degree is added here: 21.7 gives 217 % 5 = 2, so the result is 21.5.
            return (temp - temp*10 % 5 / 10.0);
        }
    }

    /**
     * Uses the same 0.5-degree search as optimalTemp but toward the given limit, always starting
     * from this.pmv at the ambient temperature; it stops at the first step that reaches or crosses
     * the limit, or after 11 steps.
     */
    private double limitTemperature(double limit, double temp, double wallTemp, double air_speed, double humidity, double metabolism, double clothing, double wme){
        double step = 0.5;
        int retries = 0;
        double pmv = this.pmv;
        double round;
        if(pmv < limit){
            while (pmv<limit && retries<=10){
                temp += step;
                pmv = pmv(temp, wallTemp, air_speed, humidity, metabolism, clothing, wme);
                retries += 1;
            }
        }
        else{
            while (pmv>limit && retries<=10){
                temp -= step;
                pmv = pmv(temp, wallTemp, air_speed, humidity, metabolism, clothing, wme);
                retries += 1;
            }
        }

        // Rounding matches optimalTemp: season 0 snaps down to 0.5 and adds 0.5, while other
        // seasons only snap down.
        if(this.season == 0) {
            round = (temp - temp * 10 % 5 / 10.0);
            round += 0.5;
        }else
            round = (temp - temp*10 % 5 / 10.0);

        return round;
    }
}
