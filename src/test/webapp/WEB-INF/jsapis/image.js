function main(params) {
    if (params.op == "code") {
        image.generateNumberCheckCodeImg(params, "checkcode");
    } else {
        image.resizeImage2Response(params, params.file, 20, 10);
    }
    return null;
}
