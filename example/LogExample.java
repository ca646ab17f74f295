import com.talletia.modp.util.log.Log;

/**
 * 示例：打开 DIR/APPID.log，把每个 MESSAGE 写成一条 info 日志，逐行打印返回码，然后关闭日志。
 * 在项目根目录运行：
 * mvn -B -q package -DskipTests && java -cp target/classes example/LogExample.java DIR APPID MESSAGE...
 */
public class LogExample {

    public static void main(String[] args) {
        Log log = Log.open(args[0], args[1]);
        for (int i = 2; i < args.length; ++i) {
            System.out.println(log.info("LogExample", args[i]));
        }
        log.close();
    }
}
