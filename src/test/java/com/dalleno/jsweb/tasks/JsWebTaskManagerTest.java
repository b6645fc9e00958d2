package com.dalleno.jsweb.tasks;

import com.dalleno.jsweb.WebApp;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JsWebTaskManagerTest {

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
        loop.setWorkmode("2");
        loop.setLoopmiliseconds("100");
        TaskItem everySecond = new TaskItem();
        everySecond.setScriptName("/counter2");
        manager.setTaskItems(List.of(loop, everySecond));
        try {
            manager.inittasks();
            for (int i = 0; i < 100 && (runs(manager, "/counter") < 3 || runs(manager, "/counter2") < 2); i++) {
                Thread.sleep(100);
            }
        } finally {
            manager.shutdown();
        }
        assertTrue(runs(manager, "/counter") >= 3);
        assertTrue(runs(manager, "/counter2") >= 2);
    }
}
