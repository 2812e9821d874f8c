/*
 * Lays out a key container on the chip through a SupperJniApiBinder and edits that container's
 * entry in a shared list file. createContainer makes seven files with consecutive ids: a name
 * file, then certificate, public-key and private-key files for exchange and for signing. It writes
 * a derived name record into the name file and finally a five-byte entry at offset 5*containerId
 * in shared file 0x0003. updateContainer reads that entry back and rewrites bits in its fifth
 * byte. Each chip call returns an int status, and a nonzero status (other than -23 on file
 * creation) ends the method and is returned unchanged.
 */
package com.ralvalor.multichip.process;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.cc.Util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SupperHandleContainer {
    public static final String TAG = SupperHandleContainer.class.getSimpleName();

    /**
     * Returns 0 when every step succeeds, otherwise the first failing chip status. The list entry
     * is written last, so it only appears after all seven files were created.
     */
    public int createContainer(SupperJniApiBinder supperJniApiBinder, int containerId, String containerName) throws RemoteException {
        int r = 0;
        if (TextUtils.isEmpty(containerName)) {
            // Null or empty names get a default, so containerName.length() is at least 1 below and
            // the copy loop always has a character to copy.
            containerName = "content " + containerId;
        }
        //共享文件
        byte[] containerlistids = new byte[]{0, 0x03};

        //将容器名写入此文件中
        byte[] containerNameIds = new byte[]{0, 0};

        //创建容器名文件
        XDJA_FILE filetmp = new XDJA_FILE();
        // The same filetmp object is reused for every file below, so a field that is not set again
        // keeps its value from the previous creation.
        filetmp.id = new byte[2];
        // File ids are 0x00 followed by containerId*7+40, so each container takes seven ids in a
        // row: container 0 uses 40..46 and container 1 uses 47..53. The byte cast keeps only the
        // low 8 bits.
        byte low = (byte) (containerId * 0x07 + 40);
        containerNameIds[1] = low;
        filetmp.id[0] = 0;
        filetmp.id[1] = low;
        filetmp.room = 256;
        filetmp.read_Acl = (byte) 0xf0;
        filetmp.write_Acl = (byte) convertPermission(containerId);
        filetmp.type = 1;
        r = supperJniApiBinder.CreateFile(supperJniApiBinder.mHandle, filetmp);
        // -23 is accepted as well as 0. Any other status aborts at once, and files made by earlier
        // steps stay on the chip.
        if (0 != r && -23 != r) {
            Log.e(TAG, "[erro] CreateContainer Create Container name File failed" + " r=" + r);
            return r;
        }

        //获取设备信息从而计算容器名
        XDJA_DEVINFO devinfo = new XDJA_DEVINFO();
        r = supperJniApiBinder.GetDevInfo(supperJniApiBinder.mHandle, devinfo);
        if (0 != r) {
            Log.e(TAG, "[erro] CreateContainer GetDevInfo File failed" + " r=" + r);
            return r;
        }

        // Sized for 32 bytes of card data plus the UTF-16LE name. The same buffer is reused later,
        // first for the name record and then for the five-byte list entry.
        byte[] lowconfig = new byte[32 + containerName.length() * 2];
        int[] memberlen = new int[1];
        // Only the first 32 bytes of devinfo.cardid are used, decoded with the platform default
        // charset by new String.
        Util.Str2Byte(new String(devinfo.cardid, 0, 32), lowconfig, memberlen);

        long t = System.currentTimeMillis();
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.putLong(0, t);
        // ByteBuffer is big-endian by default, so bytes 2..5 of the millisecond time land in
        // lowconfig[18..21]. Bytes 14..17 are then mixed with them, which makes the derived name
        // depend on the creation time.
        System.arraycopy(buf.array(), 2, lowconfig, 18, 4);
        // lowconfig[14] is updated first, and its new value feeds the next three lines. For
        // example, with [14]=0x31 and [18..21]=01,02,03,04, [14] becomes 0x30 and [15..17] become
        // 0x32,0x33,0x34.
        lowconfig[14] ^= lowconfig[18];
        lowconfig[15] = (byte) (lowconfig[14] ^ lowconfig[19]);
        lowconfig[16] = (byte) (lowconfig[14] ^ lowconfig[20]);
        lowconfig[17] = (byte) (lowconfig[14] ^ lowconfig[21]);

        byte[] containerNameBytes = containerName.getBytes(StandardCharsets.UTF_16LE);
        // The derived name is taken from the first 18 bytes here, before the loop below overwrites
        // lowconfig from index 0; moving this line after the loop would change the name.
        String container_name = Util.Byte2Str(lowconfig, 0, 18);
        // The record is built in place: byte 0 holds the UTF-16LE byte count and bytes 1..2n hold
        // the name. UTF_16LE writes no byte-order mark, so it yields exactly 2*length() bytes.
        lowconfig[0] = (byte) (containerName.length() * 2);
        // The two branches copy containerNameBytes in order: an even i takes byte 2j and then
        // increments j, and the following odd i takes byte 2j-1, the byte right after it. For "ab"
        // (61 00 62 00), lowconfig[0..4] becomes 04 61 00 62 00, and the loop stops after the odd
        // step that reaches j == length().
        for (int i = 0, j = 0; ; ++i) {
            if (0 == i % 2) {
                lowconfig[1 + i] = containerNameBytes[2 * j++];
            } else {
                lowconfig[1 + i] = containerNameBytes[2 * j - 1];
            }
            if (containerName.length() == j && 1 == i % 2) {
                break;
            }
        }
        // Holds the derived name bytes, then the length byte and the UTF-16LE name; besides the
        // 1+2n record bytes, the size leaves 36 bytes for the derived name.
        byte[] containerValue = new byte[37 + containerName.length() * 2];
        int name_length = container_name.length();

        System.arraycopy(container_name.getBytes(), 0, containerValue, 0, name_length);
        System.arraycopy(lowconfig, 0, containerValue, name_length, containerName.length() * 2 + 1);
        // name_length becomes the total byte count to write: the derived name length, plus 1, plus
        // 2n.
        name_length += 1 + containerName.length() * 2;

        // Written from offset 0 into the name file created first (containerNameIds), not into the
        // shared list file.
        r = supperJniApiBinder.WriteFile(supperJniApiBinder.mHandle, containerNameIds, 0, name_length, containerValue);
        if (0 != r) {
            Log.e(TAG, "[erro] CreateContainer Write Container name failed" + " r=" + r);
            return r;
        }

        //创建交换证书与密钥文件
        low++;
        filetmp.id[0] = 0;
        filetmp.id[1] = low;
        filetmp.room = 1536;
        filetmp.read_Acl = (byte) 0xf0;
        filetmp.write_Acl = (byte) convertPermission(containerId);
        filetmp.type = 1;
        r = supperJniApiBinder.CreateFile(supperJniApiBinder.mHandle, filetmp);
        if (0 != r && -23 != r) {
            Log.e(TAG, "[erro] CreateContainer Create exchange cert File failed" + " r=" + r);
            return r;
        }
        low++;
        filetmp.id[0] = 0;
        filetmp.id[1] = low;
        filetmp.room = 512;
        filetmp.use_Acl = (byte) 0xF0;
        filetmp.read_Acl = (byte) 0xF0;
        filetmp.write_Acl = (byte) convertPermission(containerId);
        filetmp.type = 2;
        r = supperJniApiBinder.CreateFile(supperJniApiBinder.mHandle, filetmp);
        if (0 != r && -23 != r) {
            Log.e(TAG, "[erro] CreateContainer Create exchange public File failed" + " r=" + r);
            return r;
        }
        low++;
        filetmp.id[0] = 0;
        filetmp.id[1] = low;
        filetmp.room = 1024;
        // Private-key files use the container's permission as their use ACL and 0x0f as their read
        // ACL. Public-key files use 0xF0 for both.
        filetmp.use_Acl = (byte) convertPermission(containerId);
        filetmp.read_Acl = 0x0f;
        filetmp.write_Acl = (byte) convertPermission(containerId);
        // Going by the log messages, type 1 is used for the name and certificate files, 2 for
        // public-key files and 3 for private-key files.
        filetmp.type = 3;
        r = supperJniApiBinder.CreateFile(supperJniApiBinder.mHandle, filetmp);
        if (0 != r && -23 != r) {
            Log.e(TAG, "[erro] CreateContainer Create exchange pirvate File failed" + " r=" + r);
            return r;
        }
        //创建签名证书与密钥文件
        low++;
        filetmp.id[0] = 0;
        filetmp.id[1] = low;
        filetmp.room = 1536;
        filetmp.read_Acl = (byte) 0xf0;
        filetmp.write_Acl = (byte) convertPermission(containerId);
        filetmp.type = 1;
        r = supperJniApiBinder.CreateFile(supperJniApiBinder.mHandle, filetmp);
        if (0 != r && -23 != r) {
            Log.e(TAG, "[erro] CreateContainer Create signature cert File failed" + " r=" + r);
            return r;
        }
        low++;
        filetmp.id[0] = 0;
        filetmp.id[1] = low;
        filetmp.room = 512;
        filetmp.use_Acl = (byte) 0xF0;
        filetmp.read_Acl = (byte) 0xF0;
        filetmp.write_Acl = (byte) convertPermission(containerId);
        filetmp.type = 2;
        r = supperJniApiBinder.CreateFile(supperJniApiBinder.mHandle, filetmp);
        if (0 != r && -23 != r) {
            Log.e(TAG, "[erro] CreateContainer Create signature public File failed" + " r=" + r);
            return r;
        }
        low++;
        filetmp.id[0] = 0;
        filetmp.id[1] = low;
        filetmp.room = 1024;
        filetmp.use_Acl = (byte) convertPermission(containerId);
        filetmp.read_Acl = 0x0f;
        filetmp.write_Acl = (byte) convertPermission(containerId);
        filetmp.type = 3;
        r = supperJniApiBinder.CreateFile(supperJniApiBinder.mHandle, filetmp);
        if (0 != r && -23 != r) {
            Log.e(TAG, "[erro] CreateContainer Create signature pirvate File failed" + " r=" + r);
            return r;
        }
        //更新数据文件
        lowconfig[0] = 0x00;
        lowconfig[1] = containerNameIds[1];
        lowconfig[2] = 0x00;
        lowconfig[3] = 0x24;
        lowconfig[4] = 0x40;
        // Each container owns five bytes in the shared file, so container 3's entry sits at offset
        // 15. updateContainer and SupperHandleMethod.clearContainer use the same offset.
        int pos = 5 * containerId;
        r = supperJniApiBinder.WriteFile(supperJniApiBinder.mHandle, containerlistids, pos, 5, lowconfig);
        if (0 != r) {
            Log.e(TAG, "[erro] CreateContainer Update Container info failed" + " r=" + r);
            return r;
        }

        return 0;
    }

    /**
     * Does a read-modify-write of byte 4 in the container's five-byte list entry. Returns -12 for
     * an unknown lockType or usnFlag before anything is written; otherwise returns 0 or the first
     * failing chip status.
     */
    public int updateContainer(SupperJniApiBinder supperJniApiBinder, int containerId, int lockType, int usnFlag) throws RemoteException {
        int r = 0;
        //共享文件
        byte[] containerlistids = new byte[]{0, 0x03};

        //读取容器信息
        byte[] data = new byte[5];
        r = supperJniApiBinder.ReadFile(supperJniApiBinder.mHandle, containerlistids, 5 * containerId, 5, data);
        if (0 != r) {
            Log.e(TAG, "[erro] updateContainer Read Container info failed" + " r=" + r);
            return r;
        }
        // Bit 7 holds the lock type: it is cleared for 0 (dynamic, per the comment) and set for 1
        // (static).
        if (0 == lockType) { //动态
            data[4] = changeBitTo0(data[4], 7);
        } else if (1 == lockType) {//静态
            data[4] = changeBitTo1(data[4], 7);
        } else {
            return -12;
        }

        // usnFlag chooses which three-bit PIN group is set: 0 sets bits 3..5 and clears 0..2, 1
        // does the reverse, and 2 sets all six. Bit 6 is left as it was read. For example, the
        // 0x40 written by createContainer, with lockType 1 and usnFlag 0, becomes 0x40|0x80|0x38 =
        // 0xF8.
        if (0 == usnFlag) {
            //2 1 0 对应的pin01. 5 4 3对应的pin02.
            data[4] = changeBitTo1(data[4], 3);
            data[4] = changeBitTo1(data[4], 4);
            data[4] = changeBitTo1(data[4], 5);
            data[4] = changeBitTo0(data[4], 0);
            data[4] = changeBitTo0(data[4], 1);
            data[4] = changeBitTo0(data[4], 2);

        } else if (1 == usnFlag) {
            //2 1 0 对应的pin01. 5 4 3对应的pin02.
            data[4] = changeBitTo1(data[4], 0);
            data[4] = changeBitTo1(data[4], 1);
            data[4] = changeBitTo1(data[4], 2);
            data[4] = changeBitTo0(data[4], 3);
            data[4] = changeBitTo0(data[4], 4);
            data[4] = changeBitTo0(data[4], 5);
        } else if (2 == usnFlag) {
            //2 1 0 对应的pin01. 5 4 3对应的pin02.
            data[4] = changeBitTo1(data[4], 0);
            data[4] = changeBitTo1(data[4], 1);
            data[4] = changeBitTo1(data[4], 2);
            data[4] = changeBitTo1(data[4], 3);
            data[4] = changeBitTo1(data[4], 4);
            data[4] = changeBitTo1(data[4], 5);
        } else {
            return -12;
        }

        //更新数据文件
        r = supperJniApiBinder.WriteFile(supperJniApiBinder.mHandle, containerlistids, 5 * containerId, 5, data);
        if (0 != r) {
            Log.e(TAG, "[erro] updateContainer Write Container info failed" + " r=" + r);
            return r;
        }

        return 0;
    }

    /**
     * 根据容器获取权限
     * 这里的权限确定是有17 和68 两种权限
     * 所以在此对容器ID进行权限的计算
     *
     * @param containerId
     * @return
     */
    private int convertPermission(int containerId) {
        // Containers 4 and 6 get 0x44, and every other id, including negative ones, gets 0x11.
        // createContainer uses the result as the write and use ACL bytes.
        if (containerId != 4 && containerId != 6) {
            return 0x11;
        } else {
            return 0x44;
        }
    }


    /**
     * byte对应的二进制指定位置置为0操作
     *
     * @param data
     * @param pos
     * @return
     */
    private byte changeBitTo0(byte data, int pos) {
        // Valid for pos 0..7. For pos 7, Math.pow gives 128.0, which casts to byte -128; 0xff -
        // (-128) is 383, and the byte cast keeps 0x7F, the right mask. For pos 3 the mask is 0xff
        // - 8 = 0xF7.
        byte bytemask = (byte) (0xff - (byte) (Math.pow(2, pos)));
        return (byte) (data & bytemask);
    }

    /**
     * byte对应的二进制指定位置置为1操作
     *
     * @param data
     * @param pos
     * @return
     */
    private byte changeBitTo1(byte data, int pos) {
        // For pos 0..7 the cast gives 0x01..0x80. Pos 7 lands on -128, whose bit pattern is still
        // 0x80, so the OR sets bit 7.
        byte bytemask = (byte) (Math.pow(2, pos));
        return (byte) (data | bytemask);
    }
}
