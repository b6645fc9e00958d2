function main(params) {
    return {
        name: params.name, a: params.a, idx: params.idx, list: params.list, body: params.body,
        requesturi: params.$jsweb.requesturi, method: params.$jsweb.request.getMethod(),
        seen: params.seen, checkcode: params.checkcode, tempdir: params["javax.servlet.context.tempdir"] != null
    };
}
