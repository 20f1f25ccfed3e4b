/*
 * Plain location sample, not XML-mapped, built through a chain of constructors in which each one
 * supplies a default and passes on to the next.
 */
package Entity;

import java.util.Date;

public class Coordinate {
    public double latitude;
    public double longitude;
    public double altitude;
    public long timeStamp;
    public float accuracy;
    public String provider;

    public Coordinate(double latitude, double longitude)
    {
        // Chained defaults are altitude 0, a timestamp of the current time in epoch milliseconds,
        // accuracy 0 and an empty provider, so new Coordinate(1.5, 2.5) is stamped with the time
        // of the call.
        this(latitude,longitude,0);
    }
    public Coordinate(double latitude, double longitude,double altitude)
    {
        this(latitude,longitude,altitude,new Date().getTime());
    }
    public Coordinate(double latitude,double longitude,double altitude, long timeStamp) {
        this(latitude,longitude,altitude,timeStamp,0,"");
    }
    public Coordinate(double latitude, double longitude, double altitude, long timeStamp, float accuracy,String provider  ) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timeStamp = timeStamp;
        this.accuracy   = accuracy;
        this.provider   = provider;
    }
}
