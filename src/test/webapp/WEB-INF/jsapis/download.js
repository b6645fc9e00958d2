function main(params) {
    net.downloadFileServer(params, params.path, true, params.as, "text/plain");
    return null;
}
