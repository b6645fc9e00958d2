function beforeexec(params) {
    if (params.allow == null) {
        throw new Error("allow is missing");
    }
    return params.allow == "1";
}

function afterexec(params) {
    params.$jsweb.response.setHeader("X-After", "ran");
}

function main(params) {
    return {ran: true};
}
