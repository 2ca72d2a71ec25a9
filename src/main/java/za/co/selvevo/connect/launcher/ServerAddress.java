/*
 * Holds one server entry made of a display descriptor, a hostname and a port, and parses such
 * entries from strings like "descriptor,hostname:port". Parsing splits on ':' first and on ','
 * second, and the shape of the result depends on how many ':' parts remain. Only the port can
 * change after construction. For a descriptor and hostname without ',' or ':', toString produces a
 * string that parse reads back into the same three values.
 */
package za.co.selvevo.connect.launcher;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import kotlin.text.StringsKt;

public final class ServerAddress {

    /**
     * Kotlin-style companion instance; callers parse through ServerAddress.Companion.parse(...).
     */
    public static final Factory Companion = new Factory(null);
    public final String descriptor;
    public final String hostname;
    /**
     * This field is not final, unlike the other two, so setPort can replace the port after
     * parsing.
     */
    public String port;

    public ServerAddress(String descriptor, String hostname, String port) {
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        Intrinsics.checkNotNullParameter(port, "port");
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
        Intrinsics.checkNotNullParameter(port, "<set-?>");
        this.port = port;
    }

    @Override
    public String toString() {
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
            Intrinsics.checkNotNullParameter(environmentString, "environmentString");
            // A limit of 0 means no limit on the number of parts, and split always returns at
            // least one element.
            final List splitEnvString = StringsKt.split(environmentString, new String[]{":"}, false, 0);
            Collection trimmedEnvString;
            // drop trailing empty parts
            trimEnvString:
            {
                if (!splitEnvString.isEmpty()) {
                    ListIterator iterator = splitEnvString.listIterator(splitEnvString.size());

                    while (iterator.hasPrevious()) {
                        if (((String) iterator.previous()).length() != 0) {
                            // Example "a:b::" splits into ["a","b","",""]. Walking backwards, the
                            // last non-empty part is "b" at index 1, previous() leaves nextIndex()
                            // at 1, and take(2) keeps ["a","b"].
                            trimmedEnvString = CollectionsKt.take(splitEnvString, iterator.nextIndex() + 1);
                            break trimEnvString;
                        }
                    }
                }
                // Reached when every part is empty, for example for the input "". The host array
                // then has length 0 and falls to the default case.
                trimmedEnvString = CollectionsKt.emptyList();
            }
            // After trimming, the last element of host is never empty, which matters for the port
            // taken in cases 2 and 3.
            String[] host = (String[]) trimmedEnvString.toArray(new String[0]);
            switch (host.length) {
                case 1: {
                    List splitNames = StringsKt.split(host[0], new String[]{","}, false, 0);
                    Collection trimmedNames;
                    trimNamesWithoutPort:
                    {
                        if (!splitNames.isEmpty()) {
                            ListIterator iterator = splitNames.listIterator(splitNames.size());
                            while (iterator.hasPrevious()) {
                                if (((String) iterator.previous()).length() != 0) {
                                    trimmedNames = CollectionsKt.take(splitNames, iterator.nextIndex() + 1);
                                    break trimNamesWithoutPort;
                                }
                            }
                        }
                        trimmedNames = CollectionsKt.emptyList();
                    }
                    String[] names = (String[]) trimmedNames.toArray(new String[0]);
                    // Example "prod,api.example.com" gives descriptor "prod" and hostname
                    // "api.example.com", while a bare "api.example.com" gets the descriptor "No
                    // name". Any names after the second are ignored.
                    return names.length >= 2 ? new ServerAddress(names[0], names[1], "443") : new ServerAddress("No name", names[0], "443");
                }
                case 2: {
                    // Unlike cases 1 and 3, trailing empty names are not trimmed here. Descriptor
                    // and hostname are the first and last comma parts, so "host:8080" gives "host"
                    // for both.
                    String descriptor = CollectionsKt.first(StringsKt.split(host[0], new String[]{","}, false, 0));
                    String hostname = CollectionsKt.last(StringsKt.split(host[0], new String[]{","}, false, 0));
                    String port = host[1];
                    return new ServerAddress(descriptor, hostname, port);
                }
                case 3: {
                    List splitNames = StringsKt.split(host[0], new String[]{","}, false, 0);
                    Collection trimmedNames;
                    trimNames:
                    {
                        if (!splitNames.isEmpty()) {
                            ListIterator iterator = splitNames.listIterator(splitNames.size());
                            while (iterator.hasPrevious()) {
                                if (((String) iterator.previous()).length() != 0) {
                                    trimmedNames = CollectionsKt.take(splitNames, iterator.nextIndex() + 1);
                                    break trimNames;
                                }
                            }
                        }
                        trimmedNames = CollectionsKt.emptyList();
                    }
                    String[] names = (String[]) trimmedNames.toArray(new String[0]);
                    // With three parts the port is taken from host[2] and host[1] is not used. For
                    // example, "d,h:x:8443" gives port "8443".
                    return names.length >= 2 ? new ServerAddress(names[0], names[1], host[2]) : new ServerAddress("No name", names[0], host[2]);
                }
                default: {
                    return null;
                }
            }
        }

        /**
         * Delegates to the no-argument constructor. The marker parameter only serves to
         * distinguish this constructor's signature, and it is called with null when Companion is
         * created.
         */
        public Factory(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
