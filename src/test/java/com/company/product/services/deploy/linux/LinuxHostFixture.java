package com.company.product.services.deploy.linux;

import com.company.product.StandInHosts;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.EndpointInfo;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A work folder on the stand-in Linux host (this machine) with a fake installer and a fake
 * /etc/init.d/nkv-bhsvc that answers start, stop and status; {@link #close()} removes all of it.
 */
final class LinuxHostFixture implements AutoCloseable {
    static final Path INIT_SCRIPT = Paths.get("/etc/init.d/nkv-bhsvc");

    final Path dir;
    /** The install folder handed to the jobs; the fake service's SVC_PATH is its transporter folder. */
    final Path opt;
    final Path transporter;
    final Path installer;

    LinuxHostFixture() throws IOException {
        dir = Files.createTempDirectory(Paths.get("/tmp"), "linux-it");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        opt = dir.resolve("opt");
        transporter = opt.resolve("transporter");
        installer = dir.resolve(dir.getFileName() + "-installer.sh");
        script(dir.resolve("nkv-bhsvc"), "#!/bin/sh\nSVC_PATH=\"" + transporter + "\"\n"
                + "echo \"$1\" >> " + dir + "/service.log\n"
                + "case \"$1\" in\n"
                + "  start|stop) echo \"$1\" > " + dir + "/service.state ;;\n"
                + "  status) grep -q start " + dir + "/service.state 2>/dev/null && echo running || { echo stopped; exit 3; } ;;\n"
                + "  *) exit 1 ;;\n"
                + "esac\n");
        installer(0);
    }

    /** The fake installer: records its arguments, creates the transporter folder, keeps the files
     * given with -t and -c there, installs the fake service and exits with exitCode. */
    void installer(int exitCode) throws IOException {
        script(installer, "#!/bin/bash\necho \"$*\" > " + dir + "/args.txt\n"
                + "mkdir -p " + transporter + "\n"
                + "while [ $# -gt 0 ]; do case \"$1\" in\n"
                + "  -t) cp \"$2\" " + transporter + "/bhsvc.id ;;\n"
                + "  -c) [ -f \"$2\" ] && cp \"$2\" " + transporter + "/certificate.pem ;;\n"
                + "esac; shift; done\n"
                + "install -m 755 " + dir + "/nkv-bhsvc " + INIT_SCRIPT + "\n"
                + "exit " + exitCode + "\n");
    }

    /** Installs the fake service as a previous deploy would have left it. */
    void installService() throws IOException {
        Files.createDirectories(transporter);
        Files.copy(dir.resolve("nkv-bhsvc"), INIT_SCRIPT, StandardCopyOption.REPLACE_EXISTING);
        Files.setPosixFilePermissions(INIT_SCRIPT, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /** A script in the work folder whose name starts with the folder's name, so its upload to /tmp is removed too. */
    Path script(String name, String text) throws IOException {
        return script(dir.resolve(dir.getFileName() + "-" + name), text);
    }

    Path script(Path file, String text) throws IOException {
        Files.writeString(file, text);
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
        return file;
    }

    String args() throws IOException {
        return Files.readString(dir.resolve("args.txt")).trim();
    }

    boolean installerRan() {
        return Files.exists(dir.resolve("args.txt"));
    }

    /** The service's calls, one a line, e.g. [stop, start] after a restart. */
    List<String> serviceCalls() throws IOException {
        Path log = dir.resolve("service.log");
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    static EndpointInfo endpoint(String user) {
        return StandInHosts.sshEndpoint(PackageDeploymentService.OS.LINUX, user);
    }

    @Override
    public void close() throws IOException {
        Files.deleteIfExists(INIT_SCRIPT);
        // Uploads land in /tmp under the local file's name, which starts with this folder's name.
        try (DirectoryStream<Path> uploads = Files.newDirectoryStream(Paths.get("/tmp"), dir.getFileName() + "-*")) {
            for (Path p : uploads) {
                Files.delete(p);
            }
        }
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
