var metadata = {isdatasource: true};
var inputsamples = [{name: "sample"}];

function main(params) {
    if (params.name) {
        return {echo: params.name};
    }
    var report = tests.generateJsApisReport();
    var entries = {};
    for (var i = 0; i < report.size(); i++) {
        entries[report.get(i).get("apiname")] = report.get(i);
    }
    return {
        report: {tests: entries["/tests"], hello: entries["/hello"]},
        samples: tests.testJsApi("/tests"), missing: tests.testJsApi("/absent"),
        nosamples: tests.testJsApi("/echo"), nomain: tests.testJsApi("/nomain"),
        run: tests.testJsApi2("/hello", {name: "two"}), runmissing: tests.testJsApi2("/absent", {}),
        runfails: tests.testJsApi2("/nomain", {})
    };
}
