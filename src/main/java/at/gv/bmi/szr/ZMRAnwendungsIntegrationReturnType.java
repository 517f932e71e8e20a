/*
 * Holds the result of a ZMR application-integration call as an Apache Axis bean: one BPK string
 * and an optional array of FremdBPKType entries. The static TypeDesc maps both fields to elements
 * in the urn:SZRServices namespace. The BeanSerializer and BeanDeserializer returned by the two
 * factory methods read and write the fields through the getters and setters. equals and hashCode
 * compare field by field and use per-instance guard fields, so both are synchronized to run one
 * calculation at a time on an instance.
 */
package at.gv.bmi.szr;

public class ZMRAnwendungsIntegrationReturnType implements java.io.Serializable {
    private java.lang.String BPK;

    /**
     * May be null; the indexed accessors below do not check for that.
     */
    private at.gv.bmi.szr.FremdBPKType[] fremdBPKs;

    public ZMRAnwendungsIntegrationReturnType() {
    }

    public ZMRAnwendungsIntegrationReturnType(
           java.lang.String BPK,
           at.gv.bmi.szr.FremdBPKType[] fremdBPKs) {
           this.BPK = BPK;
           this.fremdBPKs = fremdBPKs;
    }


    /**
     * Gets the BPK value for this ZMRAnwendungsIntegrationReturnType.
     * 
     * @return BPK
     */
    public java.lang.String getBPK() {
        return BPK;
    }


    /**
     * Sets the BPK value for this ZMRAnwendungsIntegrationReturnType.
     * 
     * @param BPK
     */
    public void setBPK(java.lang.String BPK) {
        this.BPK = BPK;
    }


    /**
     * Gets the fremdBPKs value for this ZMRAnwendungsIntegrationReturnType.
     * 
     * @return fremdBPKs
     */
    public at.gv.bmi.szr.FremdBPKType[] getFremdBPKs() {
        return fremdBPKs;
    }


    /**
     * Sets the fremdBPKs value for this ZMRAnwendungsIntegrationReturnType.
     * 
     * @param fremdBPKs
     */
    public void setFremdBPKs(at.gv.bmi.szr.FremdBPKType[] fremdBPKs) {
        this.fremdBPKs = fremdBPKs;
    }

    /**
     * Reads one entry; throws NullPointerException when the array is null and
     * ArrayIndexOutOfBoundsException for i outside 0 to length minus 1.
     */
    public at.gv.bmi.szr.FremdBPKType getFremdBPKs(int i) {
        return this.fremdBPKs[i];
    }

    /**
     * Writes into the existing array only and never grows it, so a caller must first set an array
     * of the needed size through setFremdBPKs(FremdBPKType[]).
     */
    public void setFremdBPKs(int i, at.gv.bmi.szr.FremdBPKType _value) {
        this.fremdBPKs[i] = _value;
    }

    /**
     * Remembers the object currently being compared; if equals is re-entered through a cycle of
     * references during that comparison, the nested call only answers whether it was asked about
     * that same object, which stops endless recursion.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof ZMRAnwendungsIntegrationReturnType)) return false;
        ZMRAnwendungsIntegrationReturnType other = (ZMRAnwendungsIntegrationReturnType) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Two nulls match; a non-null BPK must equal the other's, and the arrays are compared with
        // Arrays.equals, so they need the same length and equal entries in the same order.
        _equals = true && 
            ((this.BPK==null && other.getBPK()==null) || 
             (this.BPK!=null &&
              this.BPK.equals(other.getBPK()))) &&
            ((this.fremdBPKs==null && other.getFremdBPKs()==null) || 
             (this.fremdBPKs!=null &&
              java.util.Arrays.equals(this.fremdBPKs, other.getFremdBPKs())));
        // Clearing the guard lets later calls compute the comparison again instead of taking the
        // short path.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while a hash is being computed; a re-entrant call returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The hash is 1 plus the BPK hash plus the hash of every non-null, non-array entry; for
        // example a null BPK with a null or empty array gives 1.
        int _hashCode = 1;
        if (getBPK() != null) {
            _hashCode += getBPK().hashCode();
        }
        if (getFremdBPKs() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getFremdBPKs());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getFremdBPKs(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ZMRAnwendungsIntegrationReturnType.class, true);

    static {
        // The Java field fremdBPKs is bound to the element FremdBPKs with a capital F, and BPK to
        // a non-nillable xsd:string. Because the array has minOccurs 0 and unbounded maxOccurs, it
        // is written as zero or more repeated elements.
        typeDesc.setXmlType(new javax.xml.namespace.QName("urn:SZRServices", "ZMRAnwendungsIntegrationReturnType"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("BPK");
        elemField.setXmlName(new javax.xml.namespace.QName("urn:SZRServices", "BPK"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("fremdBPKs");
        elemField.setXmlName(new javax.xml.namespace.QName("urn:SZRServices", "FremdBPKs"));
        elemField.setXmlType(new javax.xml.namespace.QName("urn:SZRServices", "FremdBPKType"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        elemField.setMaxOccursUnbounded(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored; every call builds a new BeanSerializer over the shared typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // As with the serializer, each call creates a new BeanDeserializer driven by the same
        // typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
