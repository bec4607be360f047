/*
 * Static helpers for deployment: they build and take apart an id-and-key record, make passwords
 * and certificate pairs, convert hex, and test version strings and exceptions. The record is a
 * 36-byte UUID text, one newline byte, then 64 random bytes, 101 bytes in all. generateIdAndKey
 * writes that record, containsId and containsIdAndKey check its length, and extractId and
 * extractKey read it back by fixed offsets.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.smb.services.WindowsServiceControlException;
import com.company.product.utils.certificate.Certificate;
import com.company.product.utils.certificate.CertificateUtils;

import java.security.SecureRandom;
import java.util.UUID;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;

public class DeployUtils {

    private static final int ID_SIZE = 36;
    private static final int KEY_SIZE = 64;
    /**
     * Key bytes start after the id and its newline separator: 36 + 1 = 37.
     */
    private static final int KEY_START_POSITION = ID_SIZE + 1;

    public static final int DEFAULT_SCP_BUFFER_SIZE = 40000;

    public static final int EXTEND_SCP_BUFFER_SIZE = 131072;

    public static byte[] generateIdAndKey() {
        byte[] id = generateId();
        byte[] key = generateKey();

        return concatIdAndKey(id, key);
    }

    /**
     * Accepts any lengths, but only a 36-byte id and a 64-byte key give the 101-byte layout, with
     * the key at index 37, that extractId and extractKey expect.
     */
    public static byte[] concatIdAndKey(byte[] id, byte[] key) {
        byte[] output = new byte[id.length + 1 + key.length];

        System.arraycopy(id, 0, output, 0, id.length);
        output[id.length] = '\n';
        System.arraycopy(key, 0, output, id.length + 1, key.length);

        return output;
    }

    /**
     * A UUID string is hex digits and hyphens, 36 chars, so casting each char to byte keeps it
     * exactly.
     */
    public static byte[] generateId() {
        String uuid = UUID.randomUUID()
            .toString();

        byte[] id = new byte[uuid.length()];

        for (int i = 0; i < uuid.length(); i++) {
            id[i] = (byte) uuid.charAt(i);
        }

        return id;
    }

    /**
     * 从UUID获取需要的byte，不产生新的UUID
     */
    public static byte[] generateIdByUuid(String uuid) {

        // The cast keeps only the low 8 bits of each char, so only text whose chars all fit in 8
        // bits round-trips through convertIdByteToString.
        byte[] id = new byte[uuid.length()];

        for (int i = 0; i < uuid.length(); i++) {
            id[i] = (byte) uuid.charAt(i);
        }

        return id;
    }

    public static String convertIdByteToString(byte[] id) {
        char[] buffer = new char[id.length];

        for (int i = 0; i < id.length; i++) {
            // Bytes above 127 are sign-extended, e.g. (byte)0xE9 becomes char 0xFFE9.
            buffer[i] = (char) id[i];
        }

        return new String(buffer);
    }

    public static String generatePassword() {
        // Ten characters, each a letter or digit, drawn from a new SecureRandom; start and end of
        // 0 let the library pick its default range.
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    }

    public static byte[] generateKey() {
        byte[] key = new byte[KEY_SIZE];

        // Random bytes may include the newline value, which is why the record is split by fixed
        // offsets rather than by searching for the separator.
        new SecureRandom().nextBytes(key);

        return key;
    }

    public static boolean containsId(byte[] fileContent) {
        // Only a lower bound: any content of 36 bytes or more passes, including a full 101-byte
        // record.
        return fileContent != null && fileContent.length >= ID_SIZE;
    }

    public static boolean containsIdAndKey(byte[] fileContent) {
        // Exact length test: only 101 bytes pass, and the separator byte at index 36 is not
        // inspected.
        return fileContent != null && fileContent.length == ID_SIZE + 1 + KEY_SIZE;
    }

    public static byte[] extractKey(byte[] idAndKey) {
        // Takes everything from index 37 to the end, 64 bytes for a 101-byte record; input shorter
        // than 37 bytes gives a negative size and throws NegativeArraySizeException.
        byte[] key = new byte[idAndKey.length - KEY_START_POSITION];
        System.arraycopy(idAndKey, KEY_START_POSITION, key, 0, idAndKey.length - KEY_START_POSITION);
        return key;
    }

    public static byte[] extractId(byte[] fileContent) {
        byte[] id = new byte[ID_SIZE];
        // Input shorter than 36 bytes makes arraycopy throw, so containsId is the matching check.
        System.arraycopy(fileContent, 0, id, 0, ID_SIZE);
        return id;
    }

    public static CertificatePair generateCertificate(String subject, String issuer)
            throws WindowsServiceControlException {
        try {
            // Both names get a CN= prefix, e.g. subject a becomes CN=a.
            X500PrivateCredential rootCredential = CertificateUtils.createRootCredential("CN=" + subject,
                "CN=" + issuer, "root");
            Certificate cer = CertificateUtils.createCertificate(rootCredential);
            // The thumbprint comes from the root credential's certificate, while the PEM comes
            // from cer.
            return new CertificatePair(cer.getPem(), CertificateUtils.getThumbPrint(rootCredential.getCertificate()));
        } catch (Exception e) {
            // Any failure, checked or unchecked, is rethrown as WindowsServiceControlException
            // with the original as its cause.
            throw new WindowsServiceControlException(e);
        }
    }

    public static String encodeHex(byte[] data) {
        // Lowercase hex with two characters per byte, e.g. {0x0F, 0xA0} gives 0fa0.
        return (null == data) ? null : Hex.encodeHexString(data);
    }

    public static byte[] decodeHex(String data) {
        try {
            // Null input and text that cannot be decoded, such as odd length or non-hex
            // characters, both give null, so the result alone cannot tell them apart.
            return (null == data) ? null : Hex.decodeHex(data);
        } catch (DecoderException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isPhysicalTransporter(String version) {
        // Plain substring test: a p anywhere in the string counts, and one string can pass both
        // this and isNasTransporter.
        return version != null && version.contains("p");
    }

    public static boolean isNasTransporter(String version) {
        return version != null && version.contains("n");
    }

    public static boolean isAccessDeniedException(Throwable t) {
        // Only the outer throwable is tested: a PackageDeploymentServiceException nested as a
        // cause is not found, and null gives false.
        if (t instanceof PackageDeploymentServiceException) {
            return ((PackageDeploymentServiceException) t).isAccessDenied();
        }
        return false;
    }
}
