package app.actions;

/**
 * A place given instead of a real fix (mock location): its coordinates and its address text, which
 * may join several candidate addresses with "|||".
 */
public class AddressLocation {

    private String addresses;
    private double latitude;
    private double longitude;

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public String getAddress() {
        return addresses;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
