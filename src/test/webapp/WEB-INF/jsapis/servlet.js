function main(params) {
    if (params.op == "redirect") {
        servlet.redirect(params, "/hello.form");
        return null;
    }
    if (params.op == "stream") {
        servlet.setResponseFilename(params, "报告.txt");
        servlet.setContenttype(params, "text/plain;charset=utf-8");
        servlet.writeResponseStream(params, new java.io.ByteArrayInputStream(new java.lang.String("streamed").getBytes()), 3);
        servlet.getResponseStream(params).write(33);
        return null;
    }
    servlet.httpstatus(params, 202);
    servlet.contenttype(params, "application/vnd.jsweb+json");
    servlet.setheader(params, "X-Out", servlet.getheader(params, "X-In"));
    servlet.setsession(params, "seen", params.name);
    return {
        session: servlet.getsession(params, "seen"), root: servlet.rootPhysicpath(params, "/WEB-INF"),
        context: servlet.contextpath(params), method: servlet.getMethod(params)
    };
}
