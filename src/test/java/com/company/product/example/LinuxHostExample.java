/*
 * Command-line example that builds an SSH Linux endpoint from four arguments and makes two calls
 * on one service with that endpoint: first detectOsVersion, whose name, version and type it
 * prints, then a simple product detection. The detection's progress listener prints each reported
 * percentage. The folder flags and the transporter version are printed at the end.
 */
package com.company.product.example;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example of a library caller: detects the OS and the installed product of a Linux host over SSH.
 * Arguments: host port user password. See the README for the command that runs it.
 */
public final class LinuxHostExample {

    public static void main(String[] args) throws Exception {
        // Wrong argument counts end the program with status 2 before any service is built or
        // contacted.
        if (args.length != 4) {
            System.err.println("usage: LinuxHostExample HOST PORT USER PASSWORD");
            System.exit(2);
        }
        Logger logger = LoggerFactory.getLogger("example");
        Logger loggerDump = LoggerFactory.getLogger("example-dump");
        // The service takes a regular logger and a dump logger, in the same order as the tests
        // pass theirs.
        PackageDeploymentService service = new PackageDeploymentServiceImpl(logger, loggerDump);

        EndpointInfo endpoint = new EndpointInfo()
                .setOs(PackageDeploymentService.OS.LINUX)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setHostname(args[0])
                .setPort(Integer.parseInt(args[1]))
                .setCredentials(new UsernamePasswordCredentials(args[2], args[3]));

        DetectOsVersionResponse os = service.detectOsVersion(new DetectOsVersionRequest().setEndpointInfo(endpoint));
        System.out.println("OS: " + os.getOsName() + " " + os.getOsVersion() + " (" + os.getOsType() + ")");

        ProgressListener progress = new ProgressListener() {
            @Override
            public void report(int percent) {
                System.out.println("simple detect: " + percent + "%");
            }

            @Override
            public boolean isStopped() {
                // Never asks to stop, so the detection always runs to the end.
                return false;
            }
        };
        // Unlike the tests, no target folder is set on this request.
        SimpleDetectProductResponse product = service.detect(new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setProgressListener(progress));
        System.out.println("Installed: " + product.isInstalled()
                + ", director folder: " + product.isDirectorInstalled()
                + ", transporter folder: " + product.isTransporterFolderExists()
                + ", transporter version: '" + product.getTransporterVersion() + "'");
    }
}
