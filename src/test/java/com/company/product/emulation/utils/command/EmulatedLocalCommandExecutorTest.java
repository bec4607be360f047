/*
 * Drives EmulatedLocalCommandExecutor through an LVM create, mount, probe and remove sequence,
 * checking each exit code and the flags that the hostless emulated machine keeps. A second test
 * checks that removing a volume id from EmulatedRepositoryState drops it from every instance's
 * list while other volumes stay. Both work on static shared state, so each undoes its changes in a
 * finally block.
 */
package com.company.product.emulation.utils.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.emulation.services.deploy.ssh.EmulatedRepositoryState;
import com.company.product.emulation.services.deploy.ssh.EmulatedRepositoryState.EmuVolume;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.utils.command.CommandExecutor;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The emulated executor answering commands from EmulatedRepositoryState, and that state's
 * per-instance volume lists.
 */
class EmulatedLocalCommandExecutorTest {

    private final CommandExecutor executor = new EmulatedLocalCommandExecutor();

    /**
     * Builds a request with the builder's defaults and keeps only the exit code; the answers
     * checked here are 0 for success and 1 for failure.
     */
    private int exit(String command) throws Exception {
        return executor.execCmd(new ExecuteRequest.Builder().build(command)).getExitCode();
    }

    @Test
    void lvmCreateMountAndProbeSequence() throws Exception {
        // The executor's console has no host, so it works on the hostless machine.
        EmulatedRepositoryState.Machine machine = EmulatedRepositoryState.machine(null);
        try {
            // Before pvcreate the device and the mount both fail, which checks that the machine
            // starts with no volume.
            assertEquals(1, exit("test -e /dev/mapper/repo-repoVol"));
            assertEquals(1, exit("mount /dev/mapper/repo-repoVol /mnt/emulated-repo"));

            assertEquals(0, exit("pvcreate /dev/sdb /dev/sdc"));
            assertEquals(0, exit("vgcreate repo /dev/sdb /dev/sdc"));
            assertEquals(0, exit("lvcreate -l 100%FREE -n repoVol repo"));
            assertEquals(0, exit("test -e /dev/mapper/repo-repoVol"));
            assertEquals(0, exit("mkdir -p /mnt/emulated-repo"));
            assertEquals(0, exit("test -e \"/mnt/emulated-repo\""));
            // The folder exists but is not mounted yet, so the grep over mount finds nothing and
            // fails.
            assertEquals(1, exit("mount | grep /mnt/emulated-repo"));
            assertEquals(0, exit("mount /dev/mapper/repo-repoVol /mnt/emulated-repo"));
            assertEquals(0, exit("mount | grep /mnt/emulated-repo"));
            // After vgextend the group spans three devices: two from vgcreate plus /dev/sdd, so
            // the count pipeline answers "3\n".
            assertEquals(0, exit("vgextend repo /dev/sdd"));
            assertEquals("3\n", executor.execCmd(new ExecuteRequest.Builder()
                    .build("vgdisplay repo | grep 'Cur PV' | awk '{print $3}'")).getResult());
            assertTrue(machine.physicalVolume && machine.volumeGroup && machine.logicalVolume && machine.mounted);

            // Removing the logical volume also drops the mount: after it, the mount grep fails and
            // the device path is gone.
            assertEquals(0, exit("lvremove -f repo/repoVol"));
            assertEquals(1, exit("mount | grep /mnt/emulated-repo"));
            assertEquals(1, exit("test -e /dev/mapper/repo-repoVol"));
        } finally {
            // Teardown runs every removal whatever failed above and ignores their exit codes; it
            // then resets externalChunks and drops the mount folder path so the machine is back to
            // its start for later tests.
            exit("umount /mnt/emulated-repo");
            exit("lvremove -f repo/repoVol");
            exit("vgremove repo");
            exit("pvremove /dev/sdb /dev/sdc /dev/sdd");
            machine.externalChunks = 0;
            machine.existingPaths.remove("/mnt/emulated-repo");
        }
        // Checked after finally, so it also holds when the removals ran on a partly built state.
        assertFalse(machine.physicalVolume || machine.volumeGroup || machine.logicalVolume || machine.mounted);
    }

    @Test
    void removeVolumeEverywhereLeavesOtherVolumes() {
        EmuVolume shared = new EmuVolume("vol-emulated-shared", "/dev/sdf", 10, "gp3");
        EmuVolume own = new EmuVolume("vol-emulated-own", "/dev/sdg", 20, "gp3");
        // The same EmuVolume object sits in two instances' lists, as a volume attached to both
        // would.
        EmulatedRepositoryState.volumes("i-emulated-1").add(shared);
        EmulatedRepositoryState.volumes("i-emulated-1").add(own);
        EmulatedRepositoryState.volumes("i-emulated-2").add(shared);
        try {
            EmulatedRepositoryState.removeVolumeEverywhere("vol-emulated-shared");

            // List equality also checks that own is still there and is the only entry.
            assertEquals(List.of(own), EmulatedRepositoryState.volumes("i-emulated-1"));
            assertTrue(EmulatedRepositoryState.volumes("i-emulated-2").isEmpty());
        } finally {
            // Removes the other volume as well, so both instance lists end empty for other tests.
            EmulatedRepositoryState.removeVolumeEverywhere("vol-emulated-own");
        }
    }
}
