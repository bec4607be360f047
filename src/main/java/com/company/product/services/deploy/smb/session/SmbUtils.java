package com.company.product.services.deploy.smb.session;

import com.company.product.services.deploy.smb.exception.SmbAuthenticationException;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMBApiException;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SmbUtils {

    private static final int CODE_POINT_BACKSLASH = '\\';
    private static final int CODE_POINT_DOLLAR_SIGN = '$';
    private static final String SMB_TOKEN = "smb://";
    private static final String DOLLAR_SIGN = "$";
    private static final String COLON_SIGN = ":";

    public static String convertSmbPathToLocalPath(String smbPath) {
        if (smbPath.length() <= SMB_TOKEN.length()) { // basta il length
            return smbPath;
        }

        if (!smbPath.toLowerCase().startsWith(SMB_TOKEN)) { // Non deve essere case sensitive
            return smbPath;
        }

        int slashPosition = smbPath.indexOf("/", SMB_TOKEN.length() + 1);
        if (slashPosition == -1) {
            throw new IllegalArgumentException("the path does not contain / after " + SMB_TOKEN);
        }

        String convertedPath = smbPath.substring(slashPosition + 1);
        convertedPath = StringUtils.replaceOnce(convertedPath, DOLLAR_SIGN, COLON_SIGN);
        convertedPath = convertedPath.replaceAll("/", "\\\\");
        return convertedPath;
    }

    public static String convertSmb1PathToSmb2Path(String smb1Path) {
        int indexDollarSign = smb1Path.indexOf(CODE_POINT_DOLLAR_SIGN);

        // With no $, or with a $ at index 0, the result is an empty string.
        if (indexDollarSign <= 0) {
            return "";
        }

        // When text follows the share, this branch skips the $ and the separator after it. For
        // example, "//host/C$/dir/" becomes "dir" once slashes turn into backslashes and one
        // trailing backslash is dropped.
        if (indexDollarSign < smb1Path.length() - 2) {
            String smb2Path = smb1Path.substring(indexDollarSign + 2)
                    .replace('/', '\\');

            if (smb2Path.lastIndexOf(CODE_POINT_BACKSLASH) == smb2Path.length() - 1) {
                smb2Path = smb2Path.substring(0, smb2Path.length() - 1);
            }

            return smb2Path;
        } else {
            // Otherwise the path ends at the share, and its last segment is returned: "//host/C$/"
            // gives C$.
            String smb2Path = smb1Path.replace('/', '\\');
            int lastIndexOfBackSlash = smb2Path.lastIndexOf(CODE_POINT_BACKSLASH);

            if (lastIndexOfBackSlash == smb2Path.length() - 1) {
                smb2Path = smb2Path.substring(0, smb2Path.length() - 1);
                lastIndexOfBackSlash = smb2Path.lastIndexOf(CODE_POINT_BACKSLASH);
            }

            if (lastIndexOfBackSlash > 0) {
                smb2Path = smb2Path.substring(lastIndexOfBackSlash + 1);
            }

            return smb2Path;
        }

    }

    /**
     * True when $ is the last or second-to-last character. A path without $ gives true only when
     * it is at most one character long, because -1 is then compared with -1 or -2.
     */
    public static boolean onlyHasShareName(String smbPath) {
        int indexDollarSign = smbPath.indexOf(CODE_POINT_DOLLAR_SIGN);
        return indexDollarSign >= smbPath.length() - 2;
    }

    /**
     * Counts any SmbAuthenticationException. It also counts an SMBApiException whose status is
     * access denied, password expired, logon failure, account disabled or logon type not granted.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        if (t instanceof SmbAuthenticationException) {
            return true;
        }

        if (t instanceof SMBApiException) {
            SMBApiException e = (SMBApiException) t;
            NtStatus status = e.getStatus();

            if (status != null &&
                    (status == NtStatus.STATUS_ACCESS_DENIED
                            || status == NtStatus.STATUS_PASSWORD_EXPIRED
                            || status == NtStatus.STATUS_LOGON_FAILURE
                            || status == NtStatus.STATUS_ACCOUNT_DISABLED
                            || status == NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED)
            ) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAccessDeniedException(Throwable t) {
        // An SmbAuthenticationException counts only when its message contains "access is denied",
        // ignoring letter case.
        if ((t instanceof SmbAuthenticationException) && (t.getMessage().toLowerCase().contains("access is denied"))) {
            return true;
        }

        if (t instanceof SMBApiException) {
            SMBApiException e = (SMBApiException) t;
            NtStatus status = e.getStatus();

            if (status != null && (status == NtStatus.STATUS_ACCESS_DENIED)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isUnknownHostException(Throwable t) {
        return (t instanceof UnknownHostException);
    }

    public static boolean isSharingViolationException(Throwable t) {
        // Walks the cause chain and compares numeric status codes; the identity set ends the walk
        // if a cause loops back to an earlier throwable.
        long expected = NtStatus.STATUS_SHARING_VIOLATION.getValue();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = t; current != null && seen.add(current); current = current.getCause()) {
            if (current instanceof SMBApiException && ((SMBApiException) current).getStatusCode() == expected) {
                return true;
            }
        }
        return false;
    }

    public static String createSmbPath(HostInfo hostInfo, String smbFolder) {
        // The folder is a MessageFormat pattern whose {0} receives the host, or an empty string
        // when hostInfo is null. Single quotes in the pattern act as MessageFormat quoting.
        return MessageFormat.format(smbFolder, hostInfo == null ? "" : hostInfo.getHost());
    }
}
