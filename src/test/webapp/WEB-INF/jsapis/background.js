function main(params) {
    utils.putMemcache("background", params.value);
}
