/*
 * Describes a service gateway by its endpoint and service version and provides three predefined
 * instances. The base URL is derived once in the constructor. Equality and hashing use only the
 * endpoint and version, so two gateways that differ only in name are equal.
 */
package valvavan;

import com.valvavan.util.Preconditions;

public final class UpGateway {

    public static final UpGateway PRODUCTION = new UpGateway("https://api.cloudsvc.example", "v8", "Production");
    public static final UpGateway STAGING = new UpGateway("https://gw.cloudsvc.example", "v8", "Staging");
    public static final UpGateway AWS_STAGING = new UpGateway("https://staging.api.cloudsvc.example", "v8", "AWS Staging");

    private final String endPoint;
    private final String serviceVersion;
    private final String baseUrl;
    private final String name;

    public UpGateway(String endPoint, String serviceVersion, String name) {
        Preconditions.checkNotNull(endPoint, "endPoint");
        Preconditions.checkNotNull(serviceVersion, "serviceVersion");

        this.endPoint = endPoint;
        this.serviceVersion = serviceVersion;
        this.baseUrl = endPoint + "/" + serviceVersion + "/";
        // The name is not null-checked, and the two-argument constructor passes an empty string.
        this.name = name;
    }

    public UpGateway(String endPoint, String serviceVersion) {
        this(endPoint, serviceVersion, "");
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object object) {
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(object instanceof UpGateway)) {
            return false;
        }

        UpGateway other = (UpGateway) object;
        return
        endPoint.equals(other.getEndPoint()) &&
        serviceVersion.equals(other.getServiceVersion());
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return 31 * endPoint.hashCode() + serviceVersion.hashCode();
    }

    @Override
    public String toString() {
    	// Starts from Object's default class-name-and-hash text, then appends each field.
    	return new StringBuilder(super.toString())
    	.append(" [")
    	.append(" endPoint: '")
    	.append(endPoint )
    	.append("' serviceVersion: '")
    	.append(serviceVersion )
    	.append("' baseUrl: ")
    	.append(baseUrl )
    	.append(" name: ")
    	.append(name )
    	.append(']')
    	.toString();
    }
}
