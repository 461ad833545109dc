package kd.bos.nocode.form;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;
import standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The README's example: the bill container opens record 1 of form f1 into its content panel. */
class OpenBillExampleTest {
    @Test
    void theExampleOpensTheBill() throws Exception {
        assertTrue(Host.run(JSON.parseObject(Files.readString(Path.of("examples/open-bill.json")))).contains(
                "showForm {\"formId\":\"f1\",\"pageId\":\"page100002\",\"pkId\":1,\"status\":\"EDIT\",\"target\":\"contentpanel\","
                        + "\"params\":{\"checkRightAppId\":\"app1\",\"skip\":false,\"nested\":false}}"));
    }
}
