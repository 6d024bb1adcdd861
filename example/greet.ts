function welcome(name: string): string {
    return "Hello, " + name;
}

const message = welcome("world");
console.log(message, welcome("again"));
