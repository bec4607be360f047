package com.company.product.emulation.services.deploy.ssh;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers remote commands by matching their text against per-host emulated disk state; no network
 * traffic is made. Unmatched commands succeed with empty output.
 */
public class EmulatedRemoteConsoleCommunicationService implements RemoteConsoleCommunicationService {

	private static final String LVM_VOLUME_PATH = "/dev/mapper/repo-repoVol";
	private static final String CRYPT_DEVICE_PATH = "/dev/mapper/crypt-repo-repoVol";
	private static final String CRYPT_DEVICE_PATH_OLD = "/dev/mapper/cryptVol";
	private static final byte[] EMULATED_PLACEHOLDER = "emulated".getBytes(StandardCharsets.UTF_8);
	private static final String AGENT_OS_DETECT_RESULT = "Linux::Ubuntu::20.04::x86_64::focal::5.4.0-91-generic\n";
	private static final String RESIZE2FS_VERSION_RESULT = "resize2fs 1.46.5 (30-Dec-2021)\n";
	/**
	 * Group 1 is the path after "test -e", without the double quotes the deploy services put
	 * around it: test -e "/tmp/bhsvc.id" gives /tmp/bhsvc.id.
	 */
	private static final Pattern TEST_PATH_PROBE = Pattern.compile("test -e \"?([^\"\\s]+)");
	private static final String COLLECT_HOST_INFO_SCRIPT = "collecthostinfo.sh";
	/** 100 GiB. */
	private static final long EMULATED_DISK_SIZE = 100L * 1024L * 1024L * 1024L;

	/**
	 * Host of the most recent connection; executed commands and uploads apply to its emulated machine state.
	 */
	private volatile String host;

	@Override
	public Connection connectToSsh(ConnectRequest request) {
		// Without connection info the previous host is kept, so later calls act on that host's
		// machine.
		if (request.getConnectionInfo() != null) {
			host = request.getConnectionInfo().getHost();
		}
		// The Connection is only constructed and never connected.
		return new Connection("emulated-transporter");
	}

	@Override
	public ExecuteResponse execCmd(ExecuteRequest request) {
		// A null command becomes "", which matches no branch and ends in exit 0.
		String cmd = request.getCommand() == null ? "" : request.getCommand().trim();
		EmulatedRepositoryState.Machine machine = EmulatedRepositoryState.machine(host);

		// Checked first so that a probe naming a path with other keywords in it, such as
		// /tmp/bhsvc.id, is answered as an existence test.
		Matcher existenceProbe = TEST_PATH_PROBE.matcher(cmd);
		if (existenceProbe.find()) {
			// Exit 1 when missing, as test does.
			return exit(pathExists(machine, existenceProbe.group(1)) ? 0 : 1);
		}
		if (cmd.contains("Cur PV")) {
			//reports at least one chunk
			int chunks = machine.externalChunks > 0 ? machine.externalChunks : 1;
			return response(0, chunks + "\n");
		}
		if (cmd.contains("cryptsetup") && cmd.contains("status") && cmd.contains("awk")) {
			return response(0, "41934848\n");
		}
		// Matches a bare "resize2fs" or one ending in " resize2fs", such as "sudo resize2fs". With
		// arguments it falls through to the default success.
		if (cmd.equals("resize2fs") || cmd.endsWith(" resize2fs")) {
			//resize2fs version probe
			return response(0, RESIZE2FS_VERSION_RESULT);
		}
		if (cmd.contains("kernel_name=")) {
			//OS detection
			return response(0, AGENT_OS_DETECT_RESULT);
		}
		if (cmd.contains("bhsvc.id")) {
			return response(0, "-1\n");
		}
		if (cmd.contains("netstat") && cmd.contains("listen -c")) {
			return response(0, "1\n");
		}
		if (cmd.contains(COLLECT_HOST_INFO_SCRIPT)) {
			//host info is derived from the host name, so it is stable per host
			return response(0, hostInfoResult(host));
		}
		if (cmd.contains("systemctl") && cmd.contains("status") && cmd.contains("nkv-journalsvc")) {
			//systemctl status exit code 4: no such unit
			return exit(4);
		}
		// Must come before the plain mount branch, otherwise a "mount | grep" probe would mount
		// the volume.
		if (cmd.startsWith("mount") && cmd.contains("grep")) {
			return exit(machine.mounted ? 0 : 1);
		}
		// Only the last token is recorded: "mkdir -p /a /b" adds /b.
		if (cmd.startsWith("mkdir")) {
			machine.existingPaths.add(lastToken(cmd));
			return exit(0);
		}
		if (cmd.startsWith("mount")) {
			// Mounting needs either the logical volume or an open crypt mapping; otherwise it
			// exits 1.
			boolean canMount = machine.logicalVolume || machine.cryptOpen;
			if (canMount) {
				machine.mounted = true;
			}
			return exit(canMount ? 0 : 1);
		}
		if (cmd.startsWith("umount")) {
			machine.mounted = false;
			return exit(0);
		}
		if (cmd.startsWith("pvcreate")) {
			machine.physicalVolume = true;
			// Replaces the count rather than adding to it: "vgcreate repo /dev/sdb /dev/sdc" sets
			// 2.
			machine.externalChunks = countDevices(cmd);
			return exit(0);
		}
		if (cmd.startsWith("vgcreate")) {
			machine.volumeGroup = true;
			machine.externalChunks = countDevices(cmd);
			return exit(0);
		}
		if (cmd.startsWith("lvcreate")) {
			machine.logicalVolume = true;
			return exit(0);
		}
		if (cmd.startsWith("vgextend")) {
			machine.externalChunks += countDevices(cmd);
			return exit(0);
		}
		if (cmd.startsWith("vgreduce")) {
			// Removes one chunk whatever the device list holds, never going below 0.
			if (machine.externalChunks > 0) {
				machine.externalChunks--;
			}
			return exit(0);
		}
		if (cmd.startsWith("lvremove")) {
			machine.logicalVolume = false;
			// Removing the logical volume also unmounts it.
			machine.mounted = false;
			return exit(0);
		}
		if (cmd.startsWith("vgremove")) {
			machine.volumeGroup = false;
			return exit(0);
		}
		if (cmd.startsWith("pvremove")) {
			machine.physicalVolume = false;
			return exit(0);
		}
		// Substring match, so a sudo or cryptsetup prefix still matches.
		if (cmd.contains("luksOpen")) {
			machine.cryptOpen = true;
			return exit(0);
		}
		if (cmd.contains("luksClose")) {
			machine.cryptOpen = false;
			return exit(0);
		}
		//any other command succeeds without effect
		return exit(0);
	}

	@Override
	public boolean isSshEnabled(ConnectRequest request) {
		return true;
	}

	@Override
	public void configureBuilder(SshConnectionInfo connectionInfo,
			ExecuteRequest.Builder builder) {
	}

	@Override
	public void configureBuilder(SshConnectionInfo connectionInfo,
			ExecuteRequest.Builder builder, boolean useCredentials) {
	}

	@Override
	public void uploadFile(UploadRequest request) {
		recordUploadedPath(request.getUploadPath(),
				request.getSourceFile() == null ? null : request.getSourceFile().getName());
	}

	@Override
	public void uploadStream(UploadStreamRequest request) {
		recordUploadedPath(request.getUploadPath(), request.getFileName());
	}

	/** Records the uploaded path so later {@code test -e} probes find it. */
	private void recordUploadedPath(String uploadPath, String fileName) {
		if (uploadPath == null) {
			return;
		}
		EmulatedRepositoryState.Machine machine = EmulatedRepositoryState.machine(host);
		// Trailing slashes are stripped before joining: "/tmp//" and "a.sh" give "/tmp/a.sh", and
		// "/" gives "/a.sh".
		machine.existingPaths.add(fileName == null ? uploadPath
				: uploadPath.replaceAll("/+$", "") + "/" + fileName);
	}

	@Override
	public void downloadFile(DownloadRequest request) throws IOException {
		if (request.getTargetFile() != null) {
			// Creates or truncates the target and writes the 8 bytes of "emulated".
			Files.write(request.getTargetFile().toPath(), EMULATED_PLACEHOLDER);
		}
	}

	@Override
	public String downloadText(DownloadRequest request) {
		return "";
	}

	@Override
	public int downloadFileToOutputStream(DownloadRequest request, OutputStream outputStream) {
		return 0;
	}

	/**
	 * These device paths follow the storage flags, so mkdir or an upload of them never makes them
	 * exist.
	 */
	private boolean pathExists(EmulatedRepositoryState.Machine machine, String path) {
		if (LVM_VOLUME_PATH.equals(path)) {
			return machine.logicalVolume;
		}
		if (CRYPT_DEVICE_PATH.equals(path)) {
			return machine.cryptOpen;
		}
		if (CRYPT_DEVICE_PATH_OLD.equals(path)) {
			return machine.oldCryptDevice;
		}
		return machine.existingPaths.contains(path);
	}

	/**
	 * Counts tokens starting with /dev/: "vgextend repo /dev/sdd" gives 1.
	 */
	private static int countDevices(String cmd) {
		int count = 0;
		for (String token : cmd.split("\\s+")) {
			if (token.startsWith("/dev/")) {
				count++;
			}
		}
		return count;
	}

	private static String lastToken(String cmd) {
		String[] parts = cmd.split("\\s+");
		return parts[parts.length - 1];
	}

	private static String hostInfoResult(String host) {
		// The BIOS_ID is a name-based UUID of the host name, so one host reports the same id on
		// every run.
		String name = host == null ? "emu-physical" : host;
		return "OS_NAME=\"Ubuntu\"\n" +
				"OS_VERSION=\"22.04\"\n" +
				"BIOS_TYPE=BIOS\n" +
				"BIOS_ID=" + UUID.nameUUIDFromBytes(("emu-host-" + name).getBytes(StandardCharsets.UTF_8)) + "\n" +
				"HOST_NAME=" + name + "\n" +
				"CPU=UUID=0 @@@ MODEL=Emulated CPU - Emulated @@@ CORES=2\n" +
				"DISK=ID=/dev/sda @@@ NAME=EmulatedDisk @@@ SIZE=" + EMULATED_DISK_SIZE +
				" @@@ DRIVER_TYPE=0 @@@ DISK_CONTROLLER_TYPE=SCSI @@@ PARTITION_TYPE=gpt @@@ IS_NAKIVO_ISCSI=FALSE\n" +
				"VOLUME=VOLUME_ID=/dev/sda1 @@@ NAME=/dev/sda1 @@@ SIZE=" + EMULATED_DISK_SIZE +
				" @@@ DRIVER_TYPE=0 @@@ DISK_ID=/dev/sda @@@ UUID=emu-root @@@ PARTITION_UUID=emu-root-part" +
				" @@@ PARTITION_TYPE=0x83 @@@ DISK_IDENTIFIER=emu @@@ BOOT_VOLUME_NUMBER=1\n" +
				"MEMORY=8\n" +
				"NIC=NAME=eth0 @@@ IP=" + name + " @@@ MAC=00:50:56:00:00:01\n" +
				"CPU_ARCHITECTURE=x86_64\n";
	}

	private static ExecuteResponse exit(int exitCode) {
		// success is true exactly when the exit code is 0.
		return new ExecuteResponse(exitCode, "", exitCode == 0);
	}

	private static ExecuteResponse response(int exitCode, String result) {
		return new ExecuteResponse(exitCode, result, exitCode == 0);
	}
}
