/*
 * Groups two value holders for location data: GPS holds a latitude and longitude fixed at
 * construction, and Address holds country, country code, state and city strings. Neither type
 * computes anything; each returns its constructor values through getters. Each also builds a debug
 * string that starts with Object's default class-and-hash text.
 */
package valvavan.services;

public class UpGeoService {
    public static class GPS {
        private final double latitude;
        private final double longitude;

        public GPS(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        @Override
        public String toString() {
            // Starts from Object.toString, so GPS(1.5, 2.0) prints as the class name and identity
            // hash followed by ":[ latitude:'1.5', longtitude:'2.0']".
            return new StringBuilder(super.toString())
                    .append(":[ latitude:'")
                    .append(getLatitude())
                    .append("', longtitude:'")
                    .append(getLongitude())
                    .append("']")
                    .toString();
        }
    }

    public static final class Address {
        private static final String ADMIN_AREA_5_KEY = "admin_5";
        private static final String ADMIN_AREA_6_KEY = "admin_6";
        private static final String COUNTRY_KEY = "country";
        private static final String COUNTRY_CODE_KEY = "country_code";

        private String country;
        private String countryCode;
        private String state;
        private String city;

        /**
         * Stores the four values exactly as given with no null checks, so any getter may return
         * null.
         */
        public Address(String country,
                       String countryCode,
                       String state,
                       String city) {
            this.country = country;
            this.countryCode = countryCode;
            this.state = state;
            this.city = city;
        }

        public String getCountry() {
            return country;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getState() {
            return state;
        }

        public String getCity() {
            return city;
        }

        @Override
        public String toString() {
            // Only country, state and city go into the text, and a null field prints as "null"
            // through StringBuilder.append.
            return new StringBuilder(super.toString())
                    .append(":[ country:'")
                    .append(getCountry())
                    .append("', state:'")
                    .append(getState())
                    .append("'. city:'")
                    .append(getCity())
                    .append("']")
                    .toString();
        }
    }
}
