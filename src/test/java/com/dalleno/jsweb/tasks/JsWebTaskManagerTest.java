/*
 * Tests that JsWebTaskManager runs scripts repeatedly, in loop mode at a fixed interval and in
 * calendar mode at matching moments. Each test reads progress from the manager's scriptParams map,
 * under the "runs" entry of each script. Each test shuts the manager down in finally, so no
 * scheduled task outlives it.
 */
package com.dalleno.jsweb.tasks;

import com.dalleno.jsweb.WebApp;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsWebTaskManagerTest {

    /**
     * Returns 0 while the script has no params entry yet or no "runs" value; any Number type is
     * accepted.
     */
    private static int runs(JsWebTaskManager manager, String script) {
        Object runs = manager.scriptParams.containsKey(script) ? manager.scriptParams.get(script).get("runs") : null;
        return runs == null ? 0 : ((Number) runs).intValue();
    }

    @Test
    void runsScriptsInLoopModeAndCalendarModeAgainAndAgain() throws Exception {
        WebApp.start();
        JsWebTaskManager manager = WebApp.context.getBean(JsWebTaskManager.class);
        TaskItem loop = new TaskItem();
        loop.setScriptName("/counter");
        // Workmode "2" with loopmiliseconds 100 repeats the script every 100 ms.
        loop.setWorkmode("2");
        loop.setLoopmiliseconds("100");
        // This task sets no time fields, and the test expects it to repeat as well.
        TaskItem everySecond = new TaskItem();
        everySecond.setScriptName("/counter2");
        manager.setTaskItems(List.of(loop, everySecond));
        try {
            manager.inittasks();
            // Polls every 100 ms, for up to about 10 s, until both counts reach their targets.
            for (int i = 0; i < 100 && (runs(manager, "/counter") < 3 || runs(manager, "/counter2") < 2); i++) {
                Thread.sleep(100);
            }
        } finally {
            manager.shutdown();
        }
        assertTrue(runs(manager, "/counter") >= 3);
        assertTrue(runs(manager, "/counter2") >= 2);
    }

    @Test
    void aCalendarTaskWithEveryFieldSetRunsOnceAtItsMoment() throws Exception {
        WebApp.start();
        // This manager is built by hand rather than taken from the context, so its scriptParams
        // count only its own runs.
        JsWebTaskManager manager = new JsWebTaskManager();
        manager.setScanner(WebApp.scanner());
        manager.setExecutorService(Executors.newSingleThreadScheduledExecutor());
        Calendar at = Calendar.getInstance();
        // The moment is one second ahead, and with every field fixed, year included, it can match
        // only once.
        at.add(Calendar.SECOND, 1);
        TaskItem once = new TaskItem();
        once.setScriptName("/counter");
        once.setYear("" + at.get(Calendar.YEAR));
        // The month is passed as Calendar numbers it, with January as 0.
        once.setMonth("" + at.get(Calendar.MONTH));
        once.setDay("" + at.get(Calendar.DAY_OF_MONTH));
        once.setHour("" + at.get(Calendar.HOUR_OF_DAY));
        once.setMinite("" + at.get(Calendar.MINUTE));
        once.setSecond("" + at.get(Calendar.SECOND));
        manager.setTaskItems(List.of(once));
        try {
            manager.inittasks();
            // Four seconds is well past the moment, so any repeat would show up as a second run.
            Thread.sleep(4000);
        } finally {
            manager.shutdown();
        }
        assertEquals(1, runs(manager, "/counter"));
    }
}
