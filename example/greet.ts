function greet(name: string): string {
    return "Hello, " + name;
}

const message = greet("world");
console.log(message, greet("again"));
