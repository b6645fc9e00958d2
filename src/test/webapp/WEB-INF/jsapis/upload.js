function main(params) {
    net.uploadFileServer(params, "uploads/" + params.name, true);
    return {uploaded: true};
}
