/*
 * Checks NfsDeploymentService's folder, file, upload and delete calls by their NFS URLs and then
 * looks at the result directly on the local directory the server exports. Before each test a fresh
 * UUID-named folder is chosen under NFS_EXPORT_DIR, and after the test it is deleted recursively.
 * url() builds the server-side address of that same folder, so what the service does and what the
 * disk shows meet in one place. Tests that need the folder to exist beforehand call
 * createFolderOnDisk first; the create-folder test leaves it absent so the service has to make it.
 */
package com.company.product.services.deploy.nfs;

import static com.company.product.StandInHosts.HOST;
import static com.company.product.StandInHosts.NFS_EXPORT_DIR;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.services.deploy.nfs.call.CreateFileRequest;
import com.company.product.services.deploy.nfs.call.CreateFolderRequest;
import com.company.product.services.deploy.nfs.call.DeleteFileRequest;
import com.company.product.services.deploy.nfs.call.UploadFileRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The NFS file calls against the nfs-ganesha stand-in, checked on the exported folder's local disk.
 */
class NfsDeploymentServiceImplTest {

    /**
     * JUnit Jupiter creates a new test class instance for each test method by default, so every
     * test gets its own service and its own name and dir.
     */
    private final NfsDeploymentService service = new NfsDeploymentServiceImpl();
    private String name;
    private File dir;

    @BeforeEach
    void makeFolderOnDisk() {
        // The random suffix keeps tests and repeated runs from meeting in the shared export. Only
        // the File handle is set here; nothing is created on disk.
        name = "nfs-test-" + UUID.randomUUID();
        dir = new File(NFS_EXPORT_DIR, name);
    }

    @AfterEach
    void removeFolderOnDisk() throws IOException {
        // Deletes the folder and everything in it. Commons IO returns quietly when the directory
        // does not exist, which covers a test that failed before the folder was made.
        FileUtils.deleteDirectory(dir);
    }

    /** The folder's URL, with the nfs:// prefix unless told otherwise. */
    private String url(String child, boolean prefix) {
        return (prefix ? "nfs://" : "") + HOST + "/export/" + name + (child.isEmpty() ? "" : "/" + child);
    }

    private void createFolderOnDisk() {
        // mkdir returns false if the folder already exists or its parent is missing, so the test
        // stops here rather than later. The next line makes the folder writable by every user, not
        // only its owner.
        assertTrue(dir.mkdir());
        assertTrue(dir.setWritable(true, false));
    }

    @Test
    void createFolderMakesOneNewLevel() throws Exception {
        // The folder does not exist before this call, so the check below passes only if the
        // service created it.
        service.createFolder(new CreateFolderRequest().setPath(url("", true)));

        assertTrue(dir.isDirectory());
    }

    @Test
    void createFileWritesThroughTheReturnedStream() throws Exception {
        createFolderOnDisk();
        byte[] content = "written through the stream\n".getBytes(StandardCharsets.UTF_8);

        // Try-with-resources closes the stream before the disk is read, so the assertion sees the
        // data only after it has been flushed and closed.
        try (OutputStream out = service.createFile(new CreateFileRequest().setPath(url("created.txt", true)))) {
            out.write(content);
        }
        assertArrayEquals(content, Files.readAllBytes(new File(dir, "created.txt").toPath()));

        NfsDeploymentServiceException e = assertThrows(NfsDeploymentServiceException.class,
                () -> service.createFile(new CreateFileRequest().setPath(url("missing/created.txt", true))));
        assertInstanceOf(IOException.class, e.getCause());
        assertFalse(new File(dir, "missing").exists());
    }

    @Test
    void uploadFileCopiesTheStreamToAPathWithoutPrefixAndClosesIt() throws Exception {
        createFolderOnDisk();
        byte[] content = new byte[100_000];
        // A fixed seed gives the same 100,000 bytes on every run, so a mismatch can be reproduced.
        new Random(7).nextBytes(content);
        // A one-element array lets the anonymous stream's close() record that it was called,
        // because a plain local boolean captured by it would have to stay effectively final.
        boolean[] closed = {false};
        ByteArrayInputStream in = new ByteArrayInputStream(content) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };

        service.uploadFile(new UploadFileRequest().setPath(url("uploaded.bin", false)).setInputStream(in));

        assertArrayEquals(content, Files.readAllBytes(new File(dir, "uploaded.bin").toPath()));
        assertTrue(closed[0]);
    }

    @Test
    void deleteFileRemovesOnlyAnExistingFile() throws Exception {
        createFolderOnDisk();
        // Written through the service: this client reaches a file only by a handle it got itself
        // (see README, NFS server).
        service.uploadFile(new UploadFileRequest().setPath(url("doomed.txt", true))
                .setInputStream(new ByteArrayInputStream("delete me".getBytes(StandardCharsets.UTF_8))));
        File file = new File(dir, "doomed.txt");
        assertTrue(file.isFile());
        File folder = new File(dir, "kept");
        assertTrue(folder.mkdir());

        service.deleteFile(new DeleteFileRequest().setPath(url("doomed.txt", false)));
        service.deleteFile(new DeleteFileRequest().setPath(url("never-there.txt", true)));
        service.deleteFile(new DeleteFileRequest().setPath(url("kept", true)));

        assertFalse(file.exists());
        assertTrue(folder.isDirectory());

        // A file the server refuses to remove: immutable on the exported disk.
        service.uploadFile(new UploadFileRequest().setPath(url("locked.txt", true))
                .setInputStream(new ByteArrayInputStream("keep me".getBytes(StandardCharsets.UTF_8))));
        File locked = new File(dir, "locked.txt");
        // assumeTrue skips the rest of the test, rather than failing it, when chattr cannot set
        // the immutable flag in this environment. An immutable file cannot be unlinked, so the
        // server's delete must fail.
        assumeTrue(new ProcessBuilder("chattr", "+i", locked.getPath()).start().waitFor() == 0, "chattr +i works here");
        try {
            assertThrows(NfsDeploymentServiceException.class, () -> service.deleteFile(new DeleteFileRequest().setPath(url("locked.txt", true))));
        } finally {
            // Clears the flag even when the assertion fails; otherwise the deleteDirectory in
            // @AfterEach could not remove the file.
            new ProcessBuilder("chattr", "-i", locked.getPath()).start().waitFor();
        }
        assertTrue(locked.isFile());
    }
}
