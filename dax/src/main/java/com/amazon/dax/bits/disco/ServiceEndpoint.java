/*
 * Models one cluster endpoint (node id, hostname, raw address bytes, port, leader or replica role,
 * availability zone and leader session id) and converts it to and from CBOR. Schema gives each
 * value a fixed integer key from 0 to 6. writeTo passes the values to those fields in key order
 * between Fields.begin and Fields.end. readFrom decodes a CBOR map keyed by the same integers into
 * a new instance. equals and hashCode use all seven values, comparing the address by content.
 */
package com.amazon.dax.bits.disco;

import com.amazon.cbor.CborEncodingException;
import com.amazon.cbor.CborInputStream;
import com.amazon.cbor.CborOutputStream;
import com.amazon.cbor.CborTypes;
import com.amazon.cbor.EndOfStreamException;
import com.amazon.cbor.Utils;
import com.amazon.dax.bits.model.Field;
import com.amazon.dax.bits.model.Fields;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

public class ServiceEndpoint {
    
    /**
     * Role codes on the wire are 1 and 2 from value(), not the ordinal; readFrom turns the int
     * back into a Role through valueOf.
     */
    public static enum Role implements Fields.EnumValue {
        LEADER(1), REPLICA(2);

        private final int value;
        private Role(int v) { value = v;}

        @Override
        public int value() { return value; }

        /**
         * Any code other than 1 or 2 yields null rather than an exception, so readFrom leaves
         * mRole null for an unknown role.
         */
        public static Role valueOf(int value) {
            switch(value) {
                case 1: return Role.LEADER;
                case 2: return Role.REPLICA;
                default: return null;
            }
        }
    }

    /**
     * The integer keys declared here must match the case labels in readFrom; for example key 5 is
     * the zone that readFrom stores in mZone.
     */
    public static final class Schema implements Fields.ModelSchema {

        public static final Fields.LongField NODE = new Fields.LongField(0, "node");
        public static final Fields.StringField HOSTNAME = new Fields.StringField(1, "hostname");
        public static final Fields.BinaryField ADDRESS = new Fields.BinaryField(2, "address");
        public static final Fields.IntField PORT = new Fields.IntField(3, "port");
        public static final Fields.EnumField<Role> ROLE = new Fields.EnumField<Role>(4, "role");
        public static final Fields.StringField ZONE = new Fields.StringField(5, "availabilityZone");
        public static final Fields.LongField LEADERSESSIONID = new Fields.LongField(6, "leaderSessionId");

        @Override
        public Field[] fields() {
            return FIELDS;
        }

        /**
         * Kept in key order 0 through 6, the same order writeTo writes.
         */
        private static final Field[] FIELDS = { NODE, HOSTNAME, ADDRESS,
                PORT, ROLE, ZONE, LEADERSESSIONID };

    }

    public static final Schema SCHEMA = new Schema();

    private long mNodeId;
    private String mHostname;
    private byte[] mAddress;
    private int mPort;
    private Role mRole;
    private String mZone;
    private long mLeaderSessionId;

    /**
     * Leaves every value at its default (0 or null) so readFrom can fill in only the keys present
     * in the input.
     */
    public ServiceEndpoint() { }

    private ServiceEndpoint(long nodeId, String hostname, byte[] address,
            int port, Role role, String zone, long leaderSessionId) {
        mNodeId = nodeId;
        mHostname = hostname;
        mAddress = address;
        mPort = port;
        mRole = role;
        mZone = zone;
        mLeaderSessionId = leaderSessionId;
    }

    @Override
    public String toString() {
        return new StringBuilder("ServiceEndpoint{")
                .append(Utils.longToUnsignedString(mNodeId)).append(',')
                .append(mHostname).append(',')
                .append(Arrays.toString(mAddress)).append(',')
                .append(mPort).append(',')
                .append(mRole).append(',')
                .append(mZone).append(',')
                .append(mLeaderSessionId).append('}').toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the 64-bit id into 32 bits by xoring its high and low halves; for example
        // 0x100000002 gives a low half of 2 ^ 1 = 3.
        int result = (int) (mNodeId ^ (mNodeId >>> 32));
        result = prime * result + ((mHostname == null) ? 0 : mHostname.hashCode());
        // Arrays.hashCode hashes the address by content and gives 0 for null, matching the
        // Arrays.equals test in equals.
        result = prime * result + Arrays.hashCode(mAddress);
        result = prime * result + mPort;
        result = prime * result + ((mRole == null) ? 0 : mRole.hashCode());
        result = prime * result + ((mZone == null) ? 0 : mZone.hashCode());
        result = prime * result + (int) (mLeaderSessionId ^ (mLeaderSessionId >>> 32));
        return result;
    }

    public long nodeId() {
        return mNodeId;
    }

    public String hostname() {
        return mHostname;
    }

    /**
     * Returns the stored array itself, so writing into it changes this endpoint's equals and
     * hashCode results.
     */
    public byte[] address() {
        return mAddress;
    }

    public int port() {
        return mPort;
    }

    public Role role() {
        return mRole;
    }

    public String zone() {
        return mZone;
    }

    public long leaderSessionId() {
        return mLeaderSessionId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ServiceEndpoint))
            return false;
        ServiceEndpoint other = (ServiceEndpoint) obj;
        // Role is an enum, so == compares it; the strings go through Objects.equals, so two nulls
        // count as equal.
        return (mNodeId == other.mNodeId && mRole == other.mRole
                && mPort == other.mPort
                && Arrays.equals(mAddress, other.mAddress)
                && Objects.equals(mHostname, other.mHostname)
                && Objects.equals(mZone, other.mZone) && mLeaderSessionId == other.mLeaderSessionId);
    }

    public CborOutputStream writeTo(CborOutputStream os) throws IOException {
        Fields.begin(os);
        Schema.NODE.write(os, mNodeId);
        Schema.HOSTNAME.write(os, mHostname);
        Schema.ADDRESS.write(os, mAddress);
        Schema.PORT.write(os, mPort);
        Schema.ROLE.write(os, mRole);
        Schema.ZONE.write(os, mZone);
        Schema.LEADERSESSIONID.write(os, mLeaderSessionId);
        Fields.end(os);
        return os;
    }

    public static ServiceEndpoint readFrom(final CborInputStream is) throws IOException {

        // Stays at Long.MAX_VALUE for an indefinite-length map, so the per-entry countdown below
        // never reaches zero and only the break marker ends reading.
        long remaining = Long.MAX_VALUE;

        for (;;) {
            final int ft = is.fieldType();
            // The high three bits of the initial byte are the CBOR major type; for example 0xA2 >>
            // 5 = 5, a map whose low bits give two entries.
            switch (ft >> 5) {
                case 5: {
                    // Map: a definite length gives the number of entries, SIZE_STREAM means indefinite length.
                    if ((ft & CborTypes.MINOR_TYPE_MASK) != CborTypes.SIZE_STREAM) remaining = is.getFieldValue();
                    is.consumeField();
                    ServiceEndpoint ep = new ServiceEndpoint();
                    if (remaining == 0) return ep;
                    for (;;) {
                        final int et = is.fieldType();
                        switch (et) {
                            case CborTypes.TYPE_BREAK:
                                // Break marker ends an indefinite-length map.
                                is.consumeField();
                                return ep;
                            default: {
                                // Each entry key is read as an int and matched to the Schema keys;
                                // any other key has its value skipped with skipObject, so extra
                                // keys in the input do not cause an error.
                                final int fieldIdx = is.readInt();
                                switch (fieldIdx) {
                                case 0:
                                    ep.mNodeId = is.readLong(); break;
                                case 1:
                                    ep.mHostname = (String) is.readObject(); break;
                                case 2:
                                    ep.mAddress = (byte[]) is.readObject(); break;
                                case 3:
                                    ep.mPort = is.readInt(); break;
                                case 4:
                                    ep.mRole = Role.valueOf(is.readInt()); break;
                                case 5:
                                    ep.mZone = (String) is.readObject(); break;
                                case 6:
                                    ep.mLeaderSessionId = is.readLong(); break;
                                default:
                                    is.skipObject();
                                }
                                // For a definite-length map this stops after the declared count; a
                                // definite map of zero entries returned before the loop.
                                if ((remaining -= 1) <= 0) return ep;
                            }
                        }
                    }
                }
                case 6: {
                    // Tag: skip it and read the tagged value.
                    is.consumeField();
                    continue;
                }
                case 7: {
                    // Simple value null.
                    if (ft == CborTypes.TYPE_NULL) {
                        is.consumeField();
                        return null;
                    }
                    break;
                }
                // Any other major type, and a simple value that is not null, is not an endpoint
                // and falls to the error path below.
                default:
                    break;
            }
            // Consumes the offending field before throwing; a field type of -1 means the input
            // ended and is reported as EndOfStreamException instead of an encoding error.
            is.consumeField();
            if (ft == -1)
                throw new EndOfStreamException(is);
            throw new CborEncodingException("Unsupported type: " + Utils.intToUnsignedString(ft));
        }
    }

    /**
     * Builds an endpoint from every value given; the address array is stored as passed, not
     * copied.
     */
    public static ServiceEndpoint from(long nodeId,
            String hostname, byte[] address, int port, Role role,
            String zone, long leaderSessionId) {
        return new ServiceEndpoint(nodeId, hostname, address, port, role, zone, leaderSessionId);
    }
}
