package app.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.json.JSONException;

import filesystem.FileException;

/**
 * 兼容本地、云端和局域网文件的文件定义
 */
public interface FileItem extends Serializable {

    /**
     * 检查是否可写。
     *
     * @return {@code true} 如果可写
     */
    boolean canWrite();

    /**
     * 返回父目录{@code File}这个的对象。
     *
     * @return 父目录 {@code File}.
     */
    FileItem getParentFile();

    /**
     * 去掉当前文件对象代表的文件.
     *
     * @return {@code true} 如果已经删除了这个对象
     */
    boolean delete();

    /**
     * 唯一标识
     *
     * @return 路径串
     */
    String getAbsolutePath2();

    default String getAbsolutePath() {
        return getAbsolutePath2();
    }

    default String getFilePath() {
        return getAbsolutePath2();
    }

    /**
     * Returns a list of files in a given
     * root directory.
     *
     * @return 目录里的文件
     */
    FileItem[] listFiles();

    /**
     * 检查得到的{@code File}是否是已经存在了的文件（不是目录）
     *
     * @return {@code true} 如果它是一个文件
     */
    boolean isFile();

    /**
     * 返回当前文件的最后修改时间
     *
     * @return 文件的最后修改时间
     */
    long lastModified();

    /**
     * 打开写入该文件的输出流.
     *
     * @return 写入该文件的 {@code OutputStream}
     * @throws IOException the error occurred
     */
    OutputStream openOutputStream2() throws IOException;

    /**
     * 得到文件名或不含任何父名称目录
     *
     * @return 对象的 {@code File} 这个文件的名字
     */
    String getName();

    /**
     * 查询表示由该父目录路径名字符串 {@code File}，或返回  {@code null} 如果此时路径没有
     * 指定父目录。
     *
     * @return 父路径名字符串中的 {@code File} .
     */
    String getParent();

    /**
     * 查询路径名字符串由该 {@code File} 对象.
     *
     * @return 路径名的字符串 {@code File} .
     */
    String getPath();

    /**
     * 获取一个字节流.
     *
     * @return {@code InputStream} 流的字节码 {@code File} .
     * @throws IOException 读取失败时.
     */
    InputStream openInputStream2() throws IOException;

    /**
     * 测试对象所代表的文件是否是一个目录.
     *
     * @return {@code true} 如果文件是目录.
     */
    boolean isDirectory();

    /**
     * 返回文件的长度（字节）.
     *
     * @return 文件的长度.
     */
    long length();

    /**
     * 判断目录或文件是否存在
     *
     * @return 当前的文件代表或者存在
     */
    boolean exists();

    /**
     * 创建文件
     *
     * @param name 文件名
     * @throws IOException 当有I/O错误发生的时候
     */
    boolean createNewFile(String name) throws IOException;

    /**
     * 返回对应的本地文件
     *
     * @return 当前文件的抽象路径的{@code File}
     */
    File toJavaFile();

    /**
     * 创建新的目录
     *
     * @param name 新的目录的名称。
     */
    boolean mkdirs(String name) throws FileException;

    /**
     * Implementations answer from their own backing store. For a network entry this queries the
     * remote file system each time, and a failed query reads as false.
     */
    boolean canRead();

    /**
     * Behaviour differs by implementation. LocalFile moves to the destination's java File.
     * NetworkFile accepts only another NetworkFile and uses its path. CloudFile passes only the
     * destination's name. A destination without a java File or of another kind therefore fails or
     * is ignored.
     */
    boolean renameTo(FileItem destination) throws JSONException;

}
