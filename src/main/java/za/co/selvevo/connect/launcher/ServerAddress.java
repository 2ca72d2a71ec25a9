package za.co.selvevo.connect.launcher;

import g3.j_2;
import g3.r_2;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import n3.v_2;

import x2.n_2;

public final class ServerAddress {

    public static final Factory Companion = new Factory((j_2) null);
    public final String descriptor;
    public final String hostname;
    /**
     * Only the port can be changed after construction; descriptor and hostname stay fixed.
     */
    public String port;

    public ServerAddress(String descriptor, String hostname, String port) {
        r_2.e(descriptor, "descriptor");
        r_2.e(hostname, "hostname");
        r_2.e(port, "port");
        this.descriptor = descriptor;
        this.hostname = hostname;
        this.port = port;
    }

    public final String getDescriptor() {
        return this.descriptor;
    }

    public final String getHostname() {
        return this.hostname;
    }

    public final String getPort() {
        return this.port;
    }

    public final void setPort(String port) {
        r_2.e(port, "<set-?>");
        this.port = port;
    }

    @Override
    public String toString() {
        // This gives the same "descriptor,hostname:port" shape that parse reads, with the port
        // always included.
        return this.descriptor + "," + this.hostname + ":" + this.port;
    }

    public static final class Factory {
        public Factory() {
        }

        /**
         * Parses an environment string such as "descriptor,hostname:port" into a ServerAddress.
         * Without a port 443 is used; returns null when the string has no or too many ':' parts.
         */
        public final ServerAddress parse(String environmentString) {
            r_2.e(environmentString, "environmentString");
            final List splitEnvString = v_2.L(environmentString, new String[]{":"}, false, 0, 6, null);
            Collection trimmedEnvString;
            // drop trailing empty parts
            trimEnvString:
            {
                // The loop walks back to the last non-empty part. A trailing empty part, such as
                // one after a final ':', is dropped, so "a,b:" counts as having no port.
                if (!splitEnvString.isEmpty()) {
                    ListIterator iterator = splitEnvString.listIterator(splitEnvString.size());

                    while (iterator.hasPrevious()) {
                        if (((String) iterator.previous()).length() != 0) {
                            trimmedEnvString = x2.v_2.a0(splitEnvString, iterator.nextIndex() + 1);
                            break trimEnvString;
                        }
                    }
                }
                trimmedEnvString = n_2.e();
            }
            String[] host = (String[]) trimmedEnvString.toArray(new String[0]);
            // The count of ':' parts decides the layout: one means no port, two means host and
            // port, three takes the third part as the port. Zero or more than three return null.
            switch (host.length) {
                case 1: {
                    List splitNames = v_2.L(environmentString, new String[]{","}, false, 0, 6, null);
                    Collection trimmedNames;
                    trimNamesWithoutPort:
                    {
                        if (!splitNames.isEmpty()) {
                            ListIterator iterator = splitNames.listIterator(splitNames.size());
                            while (iterator.hasPrevious()) {
                                if (((String) iterator.previous()).length() != 0) {
                                    trimmedNames = x2.v_2.a0(splitNames, iterator.nextIndex() + 1);
                                    break trimNamesWithoutPort;
                                }
                            }
                        }
                        trimmedNames = n_2.e();
                    }
                    String[] names = (String[]) trimmedNames.toArray(new String[0]);
                    // With a single name part, that part is the hostname and the descriptor
                    // becomes "No name". The port is always "443".
                    return names.length >= 2 ? new ServerAddress(names[0], names[1], "443") : new ServerAddress("No name", names[0], "443");
                }
                case 2: {
                    String descriptor = (String) x2.v_2.J(v_2.L(host[0], new String[]{","}, false, 0, 6, null));
                    String hostname = (String) x2.v_2.S(v_2.L(host[0], new String[]{","}, false, 0, 6, null));
                    String port = host[1];
                    return new ServerAddress(descriptor, hostname, port);
                }
                case 3: {
                    List splitNames = v_2.L(host[0], new String[]{","}, false, 0, 6, null);
                    Collection trimmedNames;
                    trimNames:
                    {
                        if (!splitNames.isEmpty()) {
                            ListIterator iterator = splitNames.listIterator(splitNames.size());
                            while (iterator.hasPrevious()) {
                                if (((String) iterator.previous()).length() != 0) {
                                    trimmedNames = x2.v_2.a0(splitNames, iterator.nextIndex() + 1);
                                    break trimNames;
                                }
                            }
                        }
                        trimmedNames = n_2.e();
                    }
                    String[] names = (String[]) trimmedNames.toArray(new String[0]);
                    // The second ':' part is never read here; only the first and third parts are
                    // used.
                    return names.length >= 2 ? new ServerAddress(names[0], names[1], host[2]) : new ServerAddress("No name", names[0], host[2]);
                }
                default: {
                    return null;
                }
            }
        }

        public Factory(j_2 constructorMarker) {
            this();
        }
    }
}
