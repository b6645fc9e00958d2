function beforeexec(params) {
    return params.allow == "1";
}

function afterexec(params) {
    params.$jsweb.response.setHeader("X-After", "ran");
}

function main(params) {
    return {ran: true};
}
