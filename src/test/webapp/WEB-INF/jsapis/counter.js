function main(params) {
    params.runs = (params.runs || 0) + 1;
}
