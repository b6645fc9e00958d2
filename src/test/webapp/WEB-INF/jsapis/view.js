function main(params) {
    params.$jsweb.__modelandview_view = "/WEB-INF/views/greeting.jsp";
    return {greeting: "hi " + params.name};
}
