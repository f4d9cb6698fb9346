/*
 * Runs four library helpers in turn from the command line. It adds one value to an INI file and
 * saves it, round-trips a UTF-8 string through Base64, writes one log message and prints the
 * system-information fields.
 */
import com.selrivo.mime.MimeEncoder;
import com.selrivo.utils.IniFile;
import com.selrivo.utils.MessageLogger;
import com.selrivo.utils.SysInfo;

/** The library classes at work: stubs/run examples/UtilsExample.java FILE.ini */
public class UtilsExample {
    public static void main(String[] args) throws Exception {
        IniFile ini = new IniFile();
        // args[0] must name the INI file; with no argument this throws
        // ArrayIndexOutOfBoundsException before anything is written.
        ini.read(args[0]);
        ini.setValue("KASE", "PRIMJER", "1");
        ini.save();
        System.out.print(ini);

        String encoded = MimeEncoder.encodeB64("Dobar dan, računalo!".getBytes("UTF-8"));
        System.out.println(encoded + " -> " + new String(MimeEncoder.decodeB64(encoded), "UTF-8"));

        MessageLogger logger = new MessageLogger();
        logger.enable();
        logger.logMessage("Primjer poruke u dnevniku");
        System.out.println("log/ in " + System.getProperty("user.dir"));

        System.out.println("HDD_SERIAL=" + SysInfo.HDD_SERIAL + " HDD_VOLUMENAME=" + SysInfo.HDD_VOLUMENAME
                + " CPU_NAME=" + SysInfo.CPU_NAME + " CPU_ID=" + SysInfo.CPU_ID);
    }
}
