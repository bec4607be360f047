package com.company.product.constants;

import java.util.Arrays;
import java.util.List;

public class RemoteDeployConstants {
	/**
	 * Carriage return plus line feed, the Windows line ending.
	 */
	public static final String LINE_BREAK = "\r\n";
	public static final String LOG_NAME_SYSTEM_ERR = "System.err";
	public static final String TEMP_FILE_PREFIX = "RemoteDeploy";
	
	public static final String TEMP_LOG_FILE_SUFFIX = ".log";
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	
	public static final int DEFAULT_SSH_PORT = 22;
	public static final int DEFAULT_AMI_SSH_PORT = 2221;
	public static final int SSH_RETRY_COUNT_CONNECT = 5;
	/**
	 * Timeouts and delays here are in milliseconds; 10_000 is ten seconds between connect
	 * attempts.
	 */
	public static final int SSH_CONNECT_RETRY_DELAY = 10_000;
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 5 * 60 * 1000;
	public static final int DEFAULT_CONNECT_TIMEOUT = 1 * 60 * 1000;
	/**
	 * 6 * 60 * 60 * 1000 = 21600000 fits in an int. Past about 596 hours the int product would
	 * overflow.
	 */
	public static final int MAX_EXEC_TIMEOUT = 6 * 60 * 60 * 1000;
	public static final int MAX_DETECT_SCRIPT_TIMEOUT = 3 * 60 * 1000;	
	public static final int MAX_COMMAND_EXECUTION_TIMEOUT = 15_000;
	public static final int MAX_INSTALL_TIMEOUT = 30 * 60 * 1000;
	public static final int MAX_UNINSTALL_SCRIPT_TIMEOUT = 5 * 60 * 1000;
	
	/**
	 * Negative, so it cannot equal a POSIX exit status, which is 0 to 255.
	 */
	public static final int EXIT_CODE_TIMEOUT_READ = -1_000;	
	
	public static final int TIMEOUT_SESSION_WAIT = 2_000;
	public static final int SLEEP_SESSION_INIT = 700;
	
	/**
	 * The product is computed in int and only then widened to long. 1800000 fits, but much larger
	 * factors would overflow unless one operand is a long.
	 */
	public static final long SHELL_DETECTION_CACHE_TTL = 30 * 60 * 1_000;
	public static final int SHELL_DETECTION_CACHE_MAX_ENTRIES = 1024;
	
	public static final String GANYMED_LIB_CLOSED = "this connection is closed";
	public static final String SUDO_UNABLE_TO_RESOLVE_HOST = "sudo: unable to resolve host";
	public static final String SSH_CHDIR_FAILED = "Could not chdir to home directory";
	
	/**
	 * The trailing space lets a script path be appended directly, as in "bash " + path.
	 */
	public static final String 	LINUX_EXECUTE_SCRIPT_SHELL 			= "bash ";
	public static final String 	LINUX_EXECUTE_SCRIPT_SHELL_SH 		= "sh ";
	
	public static final int     TRANSPORTER_STARTUP_WAIT   = 30_000;
	public static final String 	DEFAULT_AMI_USER 		= "nkvuser";
	public static final String 	WINDOWS_TRANSPORTER_SERVICE_NAME = "bhsvc";
	public static final String 	LINUX_TRANSPORTER_SERVICE_NAME   = "nkv-bhsvc";	
	
	public static final String PHYSICAL_TRANSPORTER_VERSION_NOTATION = "p";
	public static final String NAS_TRANSPORTER_VERSION_NOTATION      = "n";
	
	public static final String WD_NAS_TOKEN = "linux wdmycloud";
	public static final String QNAP_NAS_TOKEN = "linux nas";
	public static final String SYNOLOGY_NAS_TOKEN = "synology";
	
	public static final String UBUNTU = "ubuntu";
	public static final String CENTOS = "centos";
	/**
	 * Contains CENTOS as a prefix, so a plain "centos" substring check also matches CentOS Stream;
	 * test the longer token first.
	 */
	public static final String CENTOS_STREAM = "centos stream";	
	
	public enum REMOTE_HOST_TYPE {
		UNKNOWN,
		WD_NAS,
		QNAP_NAS,
		SYNOLOGY_NAS
	}	
	
	public static final String BHSVC_ID_FILE_NAME              = "bhsvc.id";
	public static final String SCRIPT_FOLDER_NAME              = "scripts";
	public static final String VERSION_FILE_NAME               = "version";
	
	public static final String TRANSPORTER_CERTIFICATE_FILE_NAME = "certificate.pem";
	public static final String CERTIFICATE_ISSUER_TEMPLATE       = "{0} Transporter";
	public static final String CERTIFICATE_SUBJECT_TEMPLATE      = "{0} Transporter";
	
	/**
	 * C$ is the administrative share of drive C.
	 */
	public static final String SMB_ROOT_FOLDER                 = "smb://{0}/C$/";
	public static final String WINDOWS_ROOT_FOLDER             = "C:\\";
	public static final String WINDOWS_TEMP_FOLDER        	   = "nkv_temp";
	/**
	 * MessageFormat pattern; {0} is the host and {1} the folder under Program Files.
	 */
	public static final String SMB_NAKIVO_BASE_FOLDER_TEMPLATE = "smb://{0}/C$/Program Files/{1}/";
	public static final String NAKIVO_BASE_FOLDER_TEMPLATE     = "C:\\Program Files\\{0}";
	
	/**
	 * 500 * 1024 * 1024 = 524288000 bytes. The int product allows at most 2047 MiB before it
	 * overflows.
	 */
	public static final Integer WINDOWS_MIN_FREE_SPACE_BYTES   = 500 * 1024 * 1024;   //500MB
	
	public static final String PATH_WINDOWS_TRANSPORTER         = "transporter";
	public static final String PATH_WINDOWS_VMAGENT             = "vmagent";
	public static final String TRANSPORTER_SERVICE_DISPLAY_NAME_TEMPLATE = "{0} Transporter";
	public static final String VMAGENT_SERVICE_DISPLAY_NAME_TEMPLATE     = "{0} VM Agent";
	
	/**
	 * The explicit number pattern turns off grouping separators. Ports 9446, 9447 and 10000 give
	 * "9446","9447-10000" rather than "10,000".
	 */
	public static final String TRANSPORTER_PORTS_TEMPLATE = 
			"\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\"";	

	/**
	 * {0} and {1} are joined inside one quoted token with no separator, so any separator must be
	 * carried by one of them.
	 */
	public static final String INSTALL_SERVICE_PATH_TEMPLATE = 
			"\"{0}{1}\" {2,number,##########} {3} \"{4}\"";
	
	public static final String INSTALL_SERVICE_DISPLAY_NAME_TEMPLATE 
											                     = "{0} Install Runner";
	
	//Windows registry
	public static final String INSTALL_HIVE_ROOT               = "InstallerHive";		

	public static final String INSTALL_HIVE_PRODUCT_INSTALL_TYPE_UUID = "installTypeUuid";
	public static final String INSTALL_HIVE_PRODUCT_FOLDER     = "folder";
	public static final String INSTALL_HIVE_PRODUCT_NAME         = "name";
	public static final String INSTALL_HIVE_PRODUCT_VERSION    = "version";

	public static final  String INSTALL_HIVE_PRODUCT_LOCALE = "locale";
	
	//Linux
	public static final String 	PATH_LINUX_TEMP                 = "/tmp";	
	public static final String 	PATH_LINUX_DEPLOY               = "/opt/examplevendor";
	public static final String 	PATH_LINUX_AGENT                = "agent";	
	public static final String 	PATH_LINUX_TRANSPORTER          = "transporter";	
	public static final String 	PATH_LINUX_JOURNAL_SERVICE      = "journalservice";	
	/**
	 * Resolves to /opt/examplevendor/transporter.
	 */
	public static final String 	PATH_LINUX_TRANSPORTER_FULL     = PATH_LINUX_DEPLOY + "/" + PATH_LINUX_TRANSPORTER;	
	public static final String 	PATH_LINUX_DIRECTOR             = "director";
	public static final String 	PATH_LINUX_INSTALL_LOG          = "/tmp/nkv-install.log";
	public static final String 	PATH_LINUX_UNINSTALL_LOG        = "/tmp/nkv-uninstall.log";
	
	public static final String  PATH_LINUX_UNINSTALL_SCRIPT     = "uninstall";
	
	public static final String  PATH_LINUX_TEMP_BHSVC_ID_FILE   = "/tmp/bhsvc.id";	
	public static final String  PATH_LINUX_TEMP_CERTIFICATE_FILE = "/tmp/certificate.pem";	

	/**
	 * Arrays.asList gives a fixed-size list: add and remove throw UnsupportedOperationException,
	 * while set still changes an element.
	 */
	public static final List<String> VERSION_JOURNAL_SERVICE_INSTALLER = Arrays.asList(
			"11.1.0.95379"
	);	
	
	public static final List<String> VERSION_IO_FILTER_DAEMON_INSTALLER = Arrays.asList(
			"11.1.0.95755"	
	);
	
	/**
	 * "######" only drops grouping; port 9446 renders as "-p 9446".
	 */
	public static final String TRANSPORTER_INSTALL_ARGS 		= "-p {0,number,######} --eula-accept";
	public static final String PHYSICAL_TRANSPORTER_INSTALL_ARGS 	= "-s {0,number,######} --pam-conf";
	
	public static final String INSTALL_FULL                     = "f";
	public static final String INSTALL_MT                       = "m";
	public static final String INSTALL_TRANSPORTER              = "t";
	
	public static final String FULL_ST_INSTALL_ARGS 			= "-f --eula-accept";
	public static final String FULL_MT_INSTALL_ARGS 			= "-m --eula-accept";
	public static final String FULL_TRANSPORTER_INSTALL_ARGS 	= "-t --eula-accept";
	
	public static final String UPDATE_ARGS 						= "-u --eula-accept";	
	public static final String PHYSICAL_UPDATE_ARGS 			= "-u";
	

	public static final String PRODUCT_INSTALL_TYPE_FULL           = "2C90508235F2BB710135F2BB712E0000";
	public static final String PRODUCT_INSTALL_TYPE_TR_ONLY        = "2C90508235F2BB710135F2BCA6EA0001";
	public static final String PRODUCT_INSTALL_TYPE_FULL_MT        = "2C90508235F2BB710135F2BB712E0002";
	public static final String PRODUCT_INSTALL_TYPE_AGENT_ONLY     = "2C90508235F2BB710135F2BCA6EA0003";
	public static final String PRODUCT_INSTALL_TYPE_VM_AGENT       = "2C90508235DDBB670135DDBB739E0001";
	
	public static final String TRANSPORTER_FOLDER_NAME = "transporter";	
	
	public static final String ARG_TRANSPORTER_PORT                = "-p {0,number,######}";
	public static final String ARG_DIRECTOR_UI_PORT                = "-d {0,number,######}";
	public static final String ARG_CREATE_LOCAL_REPO               = "-c {0}";
	public static final String ARG_CREATE_LOCAL_REPO_NO_PATH       = "-c";
	public static final String ARG_DONT_CREATE_LOCAL_REPO          = "-C";
	public static final String ARG_AUTOSEND_BUNDLE                 = "-a";
	public static final String ARG_TRANSPORTER_PORT_RANGE          = "-r {0,number,######}-{1,number,######}";
	public static final String ARG_FORCE_FULL                      = "-y";
	public static final String ARG_FORCE_TRANSPORTER               = "-s";
	public static final String ARG_PATH                            = "-i {0}";
	public static final String ARG_PNP_CLEANUP						= "--pnp-cleanup";	
	
	/**
	 * A canonical UUID string is 32 hex digits plus 4 hyphens, which makes 36 characters.
	 */
	public static final int UUID_STR_LENGTH = 36;	
	public static final String BHSVC_EXE = "bhsvc.exe";	
	
	public enum INSTALLED_PRODUCT_TYPE {
		FULL,
		TRANSPORTER,
		MT
	}
}
