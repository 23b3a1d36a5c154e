package rd.NADemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;



@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DemoHost host;

    @Before
    public void setUp() throws Exception {
        host = new DemoHost();
        host.start();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void startShowsTitleAndOpensTheLibrary() {
        assertEquals("NADemo 1.0.0", host.activity.getActionBar().getTitle().toString());
        System.out.println(host.log());
        assertTrue(host.log().contains("setListenerNA"));
        host.click("List");
        System.out.println(host.log());
        host.click("Select");
        host.click("Connect Card");
        System.out.println(host.log());
    }
}
