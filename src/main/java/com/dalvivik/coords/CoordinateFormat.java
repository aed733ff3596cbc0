/*
 * Formats latitude/longitude pairs as whole degrees with N/S and E/W letters, and rounds a double
 * to one decimal place by working on its text. formatPosition moves the sign into the hemisphere
 * letter, so formatDegrees receives only the magnitude.
 */
package com.dalvivik.coords;

public final class CoordinateFormat {
    
    /**
     * Rounds the given double (coordinate) to one decimal. This because the
     * J2ME MIDP1.0 does not contain support for rounding of doubles or truncate
     * decimals.
     * 
     */
    public static double roundToTenths( double d ) {
        
        String s = Double.toString( d );
        int dot = s.indexOf( '.' );
        
        // Don't round if the format is not recognized.
        if ((dot > 0 ) && (dot+3 <= s.length() )) {            
                    
            // The digit after the tenths decides the rounding. For example, 12.3456 has hundredths
            // digit 4, so it keeps "12.3"; 12.3756 has 7, so tenths 3 becomes 4 and 12.0 + 0.4
            // gives 12.4.
            int hundredths = Integer.parseInt( s.substring(dot+2, dot+3));
            
            if ( hundredths >= 5 ) {
                int tenth = Integer.parseInt( s.substring(dot+1, dot+2)) +1;
                // The carry takes the number's sign, so -12.375 becomes -12.0 - 0.4. A tenths
                // digit of 9 carries into the units, so 1.965 becomes 1.0 + 1.0.
                d = Double.parseDouble( s.substring( 0, dot+1 )) + (d < 0 ? -tenth : tenth) / 10.0;
            } else {
                d = Double.parseDouble( s.substring( 0, dot+2 ) );          
            }
        }
        
        return d;
    }
    
    
    public static String formatPosition(double lon, double lat) {
        
        if ( Double.isNaN(lat) || Double.isNaN( lon )) {
            return "N/A";
        }
        
        String northSouth = null;
        
        
        if ( lat >= 0 ) {
            // For example, lat -33.9 and lon 18.4 give "33°S 18°E", because the int cast truncates
            // 33.9 to 33.
            northSouth = formatDegrees( lat ) + "N";
        } else {
            northSouth = formatDegrees( -lat ) + "S";
        }
        
        String eastWest = null;
        if ( lon >= 0 ) {
            eastWest = formatDegrees( lon ) + "E";
        } else {
            eastWest = formatDegrees( -lon ) + "W";
        }        
        
        return northSouth + " " + eastWest;  
        
    }


    // The minute and second fractions are fixed at zero, so only whole degrees are shown.
    private static String formatDegrees( double d ) {
        
        String suffix = "";
        
        double minuteFraction = 0D;
        int intDegrees = (int)( d - minuteFraction );
        double minutesValue = minuteFraction * 60D;
        double secondFraction = 0D;
        int intMinutes = (int)( minutesValue - secondFraction );
        int intSeconds = (int)( secondFraction * 60D );
        
        if ( intSeconds > 0 ) {
            if ( intSeconds < 10 ) {
                suffix = "0" + intSeconds + "\"";                
            } else {
                suffix = intSeconds + "\"";                
            }            
        }
        
        if ( intMinutes > 0 ) {
            if ( intMinutes < 10 ) {
                suffix = "0" + intMinutes + "'" + suffix;                
            } else {
                suffix = intMinutes + "'" + suffix;  
            }
        }
        
        return intDegrees + "\u00b0" + suffix;
    }
}
